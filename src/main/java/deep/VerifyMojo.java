/*
 * Checks a built web application under the project build directory when the Maven "verify" goal
 * runs. execute first collects the skin directory names, then runs six checks in a fixed order:
 * skin game descriptors, language YAML files, YAML completeness, library.json against the assets
 * folder in both directions, and skin recommendations. Each check throws on its first problem, and
 * execute prints that message and turns it into a build failure. The skins list and the parsed
 * YAML map are shared state: the language step fills the map and the completeness step reads it,
 * so the call order in execute must be kept. Orphaned YAML keys only print a warning.
 */
package deep;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.DirectoryScanner;
import org.yaml.snakeyaml.Yaml;

/**
 * Bound to the goal name "verify"; every check resolves paths by string concatenation under
 * target, so the webapp layout (webapp/skins, webapp/lang, webapp/assets, webapp/library.json) is
 * fixed.
 */
@Mojo(name = "verify")
public class VerifyMojo extends AbstractMojo {
	@Parameter(defaultValue = "${project}", readonly = true, required = true)
	MavenProject project;

	@Parameter( defaultValue = "${project.build.directory}", readonly = true, required = true )
    private File target;
    
    /**
     * Language codes drive two things: which gamedescriptor_<code>.yaml files must exist and be
     * loaded, and which substrings of asset paths are rewritten to the {lang} token; a POM
     * configuration replaces the whole default array.
     */
    @Parameter
	private String[] langs = new String[]{"en-us", "zh-cn", "zh-tw"};
    
    @Parameter(defaultValue = "false", required = false)
	private boolean debug;

	/**
	 * Holds the names of the skin subdirectories found on each run, in whatever order listFiles
	 * returns them.
	 */
	ArrayList<String> skins;
	/**
	 * Values are the raw top-level YAML maps and may be null for an empty file, which the
	 * completeness check rejects; because it is a HashMap, YAML files are visited in no fixed
	 * order.
	 */
	HashMap<String, Map<String, Map>> yamlFilesHash = new HashMap<String, Map<String, Map>>(); // file name -> parsed YAML content

	public void execute() throws MojoExecutionException {
        try {
            // Recreated on each execute so skin names from an earlier run are not carried over.
            skins = new ArrayList<String>();
            // listFiles returns null when the path is missing or not a directory, which the next
            // check reports; the filter keeps only subdirectories, so loose files in skins are
            // ignored.
            File[] directories = new File(target.getPath()+"/webapp/skins").listFiles(File::isDirectory);
            if (directories == null) {
                throw new Exception("Missing skins directory: " + target.getPath()+"/webapp/skins");
            }
            for (File f: directories) {
                skins.add(f.getName());
            }

            // Verify required files are present and contain content...
            verifyGameDescriptors();
            // Must run before the completeness check, because that step iterates only the YAML
            // maps stored here.
            verifyGameDescriptorLangs();

            // Iterate game descriptor elements and verify YAML node with corresponding key exists...
            verifyGameDescriptorLangsAreComplete();

            // For each asset in the library, verify the file exists at the specified path...
            verifyLibraryAssetsHaveCorrespondingFiles();

            // For each asset file, verify the file is listed in the library...
            verifyAssetFilesHaveCorrespondingLibraryNodes();

            // Ensure that if a shared asset is part of a game descriptor, that skin's id is set in library.json as recommended...
            verifyRecommendations();
        } catch (Exception ex) {
            System.out.println();
            System.out.println("[ERROR] Error: " + ex.getMessage());
            System.out.println();
            // Only the message is passed to the Maven exception, so the message printed above and
            // the build failure text match.
            throw new MojoExecutionException(ex.getMessage());
        }
    }
    
    // Verify required game descriptor files exist...
    private void verifyGameDescriptors() throws Exception {
        for (String skin : skins) {
            File f = new File(target.getPath()+"/webapp/skins/"+skin+"/gamedescriptor.json");
            if (f.exists()) {
            	ObjectMapper mapper = new ObjectMapper();
				// The cast requires the descriptor root to be a JSON object; any parse or cast
				// failure propagates to execute and fails the build.
				ObjectNode node = (ObjectNode) mapper.readTree(f);
				System.out.println("Search '" + skin + "' gamedescriptor.json for invalid values");
				searchNode(node, "");
            } else {
                throw new Exception("Missing gamedescriptor file: " + f.getPath());
            }            
        }
    }

    // Iterate node structure looking for nulls
	private void searchNode(JsonNode node, String indent) throws Exception {
		if (node.getNodeType() == JsonNodeType.ARRAY) {
			for (JsonNode element : node) {
				searchNode(element, indent + "  ");
			}
		} else if (node.getNodeType() == JsonNodeType.OBJECT) {
			Iterator<String> fields = node.fieldNames();
			while (fields.hasNext()) {
				String field = fields.next();
				searchNode(node.get(field), indent + "  ");
			}
		} else if (node.isNull()) {
			throw new Exception("Found null value in generated game descriptor");
		}
	}
    
    // Verify required game descriptor language files exist...
    private void verifyGameDescriptorLangs() throws Exception {                
        for (String lang : langs) {
            File f = new File(target.getPath()+"/webapp/lang/gamedescriptor_"+lang+".yaml");
            if (!f.exists()) {
                throw new Exception("Missing gamedescriptor language file: " + f.getPath());
            }

            // try-with-resources closes the stream even when parsing fails; SnakeYAML returns null
            // for an empty document, and that null is stored so the completeness check can name
            // the empty file.
            try (FileInputStream fis = new FileInputStream(f)) {
                Yaml yaml = new Yaml();
                Map<String, Map> map = yaml.load(fis);
                yamlFilesHash.put("gamedescriptor_"+lang+".yaml", map);
            }
        }
    }

    /**
     * For every skin and every loaded YAML file, requires each descriptor id in data.colors,
     * data.properties and non-hidden files.skin to have YAML text, then warns about YAML keys with
     * no descriptor id.
     */
    private void verifyGameDescriptorLangsAreComplete() throws Exception {
        for (String skin : skins) {
            File f = new File(target.getPath()+"/webapp/skins/"+skin+"/gamedescriptor.json");
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode node = (ObjectNode) mapper.readTree(f);
            // Assumes the descriptor has data.colors, data.properties and files.skin; a missing
            // key makes get return null and the chained call fails, aborting the build.
            JsonNode gdColorsNode = node.get("data").get("colors");
            JsonNode gdPropertiesNode = node.get("data").get("properties");
            JsonNode gdSkinNode = node.get("files").get("skin");

           for (Iterator<Map.Entry<String, Map<String, Map>>> iterator = yamlFilesHash.entrySet().iterator(); iterator.hasNext();) {
              Map.Entry<String, Map<String, Map>> entry = iterator.next();
              Map<String, Map> yamlFile = entry.getValue();

              if (yamlFile == null) {
                throw new Exception(entry.getKey() + " file is empty");
              }

              Map<String, Map> dataMap = yamlFile.get("data");
              // size() on an object counts its fields, so "data" is only demanded when the
              // descriptor has at least one colour or property.
              if (gdColorsNode.size() > 0 || gdPropertiesNode.size() > 0) {
                  //at least one 'data' node in game descriptor, 'data' should exist in the yaml file
                  validateNodeExists(yamlFile, "data");
              }
              if (gdColorsNode.size() > 0) {
                  //at least one 'colors' node in game descriptor, 'colors' should exist in the yaml file
                  validateNodeExists(dataMap, "colors");
                  compare(propertiesToArrayList(gdColorsNode), dataMap.get("colors"), "data.colors in "+skin+"/"+entry.getKey());
              }
              if (gdPropertiesNode.size() > 0) {
                  //at least one 'properties' node in game descriptor, 'properties' should exist in the yaml file
                  validateNodeExists(dataMap, "properties");
                  compare(propertiesToArrayList(gdPropertiesNode), dataMap.get("properties"), "data.properties in "+skin+"/"+entry.getKey());
              }

              // The orphan scan runs even when the descriptor section is empty: with colors {} and
              // two YAML colour keys, sizes 0 and 2 differ, so both keys are warned.
              if (dataMap != null) {
                  if (dataMap.containsKey("colors")) {
                      checkForOrphanedYAML(propertiesToArrayList(gdColorsNode), dataMap.get("colors"), "data.colors in "+skin+"/"+entry.getKey());
                  }
                  if (dataMap.containsKey("properties")) {
                      checkForOrphanedYAML(propertiesToArrayList(gdPropertiesNode), dataMap.get("properties"), "data.properties in "+skin+"/"+entry.getKey());
                  }
              }

              Map<String, Map> filesMap = yamlFile.get("files");
              if (gdSkinNode.size() > 0) {
                  //at least one 'skin' node in game descriptor, 'files' should exist in the yaml file
                  validateNodeExists(yamlFile, "files");
              }
              if (gdSkinNode.size() > 0) {
                  //at least one 'skin' node in game descriptor, 'skin' should exist in the yaml file
                  validateNodeExists(filesMap, "skin");
                  // fileArrayToArrayList drops entries whose skill is "hidden", so those skin
                  // files need no YAML entry.
                  compare(fileArrayToArrayList(gdSkinNode), filesMap.get("skin"), "files.skin in "+skin+"/"+entry.getKey());
              }

              if (filesMap != null) {
                  if (filesMap.containsKey("skin")) {
                      checkForOrphanedYAML(fileArrayToArrayList(gdSkinNode), filesMap.get("skin"), "files.skin in "+skin+"/"+entry.getKey());
                  }
              }
           }
        }
    }

    /**
     * Only an absent key fails; a key present with a null value passes.
     */
    private void validateNodeExists(Map<String, Map> yamlFile, String node) throws Exception {
        if (!yamlFile.containsKey(node)) {
            throw new Exception("'"+node+"' node is missing from YAML file");
        }
    }

    /**
     * Each id must map to a YAML map holding both "label" and "desc"; an empty id list always
     * passes. Example: ids [bg] with YAML {bg: {label: x}} fails with "missing a desc for the id
     * 'bg'".
     */
    private void compare(ArrayList<String> descriptorIds, Map<String, Map> yaml, String section) throws Exception {         
        for (String id : descriptorIds) {            
            if (yaml == null || !yaml.containsKey(id)) {
                throw new Exception(section+" is missing an entry for the id '"+id+"'");
            } else {                
                if (!yaml.get(id).containsKey("label")) {
                    throw new Exception(section+" is missing a label for the id '"+id+"'");    
                }
                if (!yaml.get(id).containsKey("desc")) {
                    throw new Exception(section+" is missing a desc for the id '"+id+"'");
                }
            }                        
        }
    }

    //Warns about YAML keys that have no corresponding game descriptor entry.
    //Only performed when entries in GD size is not exactly equal to entries in YAML.
    private void checkForOrphanedYAML(ArrayList<String> descriptorIds, Map<String, Map> yaml, String section) throws Exception
    {
        // Example of a reported case: descriptor ids [a] and YAML keys {a, b} differ in size, so b
        // is printed as orphaned; nothing is thrown.
        if (yaml != null && descriptorIds.size() != yaml.size()) {
            for (Iterator<String> yamlKeyIterator = yaml.keySet().iterator(); yamlKeyIterator.hasNext();) {
                String yamlKey = yamlKeyIterator.next();
                if (!descriptorIds.contains(yamlKey)) {
                    System.out.println("WARNING - Orphaned Key: YAML Key '" + yamlKey + "' in " + section + " does not have a corresponding node in the game descriptor.");
                }
            }
        }
    }

    /**
     * findValue searches each entry recursively and takes the first match; an entry lacking
     * "skill" or "id" gives a null and fails the call.
     */
    private ArrayList<String> fileArrayToArrayList(JsonNode gdNode) {
        ArrayList<String> ids = new ArrayList<String>();
        for (JsonNode entry : gdNode) {
            String skill = entry.findValue("skill").textValue();
            if (!skill.equals("hidden")) {
                ids.add(entry.findValue("id").textValue());
            }
        }
        return ids;
    }

    /**
     * Only the field names are used, in document order; the field values are ignored.
     */
    private ArrayList<String> propertiesToArrayList(JsonNode gdNode) {
        ArrayList<String> ids = new ArrayList<String>();
        Iterator<String> keys = gdNode.fieldNames();
        while (keys.hasNext()) {
            ids.add(keys.next());
        }

        return ids;
    }
    
    /**
     * Resolves each library skin asset src under webapp and fails on the first one with no file.
     * Example: src "assets/{lang}/logo.png" with langs ["en-us","zh-cn"] checks
     * assets/en-us/logo.png and assets/zh-cn/logo.png.
     */
    private void verifyLibraryAssetsHaveCorrespondingFiles() throws Exception {        
        File f = new File(target.getPath()+"/webapp/library.json");
        if (f.exists()) {
        	ObjectMapper mapper = new ObjectMapper();
			ObjectNode node = (ObjectNode) mapper.readTree(f);
            JsonNode skinLibrary = node.get("library").get("skin");
            // An empty array passes, since there are then no assets to resolve.
            if (skinLibrary.isArray()) {
                for (JsonNode asset : skinLibrary) {            
                    //Expand the {lang} placeholder in the src into one path per language listed in 'langs'.
                    String srcStr = asset.findValue("src").textValue();            
                    ArrayList<String> srcs = new ArrayList<String>();
                    if (asset.has("langs")) {                        
                        for (JsonNode lang : asset.get("langs")) {            
                            srcs.add(srcStr.replace("{lang}", lang.asText()));
                        }
                    } else {
                        srcs.add(srcStr);
                    }

                    for (String src : srcs) {
                        File assetFile = new File(target.getPath()+"/webapp/"+src);
                        if (!assetFile.exists()) {
                            throw new Exception("Library.json 'skin' array contains an asset with src "+src+" that does not exist in the 'assets' directory");
                        } 
                    }
                    
                    
                }
            } else {
                throw new Exception("'skin' node in library.json is not an array");
            }
    	} else {
            throw new Exception("Missing library.json file");
        }
    }

    // This method iterates the 'assets' directory and ensures that each file found is represented in the library.json...
    private void verifyAssetFilesHaveCorrespondingLibraryNodes() throws Exception {
        if (debug) { System.out.println("********** verifyAssetFilesHaveCorrespondingLibraryNodes **********"); }

        String assetsDirPath = target.getPath()+"/webapp/assets";
        DirectoryScanner ds = new DirectoryScanner();
        // Default excludes skip version-control and editor housekeeping files, so they do not need
        // library entries.
        ds.addDefaultExcludes();
        ds.setBasedir(assetsDirPath);
        ds.scan();

        File libraryFile = new File(target.getPath()+"/webapp/library.json");
        ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = (ObjectNode) mapper.readTree(libraryFile);
        // No exists check here; this relies on verifyLibraryAssetsHaveCorrespondingFiles having
        // already run and thrown if library.json is missing.
        JsonNode skinLibrary = node.get("library").get("skin");        
        
        String[] files = ds.getIncludedFiles();
        for (String path : files) {
            // getIncludedFiles gives paths relative to the assets base with platform separators;
            // converting to forward slashes lets them match library src strings.
            path = path.replace("\\", "/");
            String relPath = "assets/" + path;
            
            String lang = null;
            if (debug) { System.out.println("Check File: " + relPath); }
            // Files under assets/loader are exempt from the library listing rule.
            if (relPath.startsWith("assets/loader/")) {
                if (debug) { System.out.println("          Skip Loader File"); }
                continue;
            }

            // See if this file path contains a directory named for a language code.
            // If it does, tokenize the path to compare to library.json because the library asset listing will not know a list of languages (they are dynamic).
            for (String langCode : this.langs) {
                // Every occurrence of each code anywhere in the path is replaced, and lang ends as
                // the last code that matched. Example: "assets/zh-cn/logo.png" becomes
                // "assets/{lang}/logo.png" with lang "zh-cn".
                if (relPath.contains(langCode)) {
                    relPath = relPath.replace(langCode, "{lang}");
                    lang = langCode;

                    if (debug) { System.out.println("Tokenize Lang: (" + lang + ") as " + relPath); }
                }
            }

            boolean found = false;
            // Linear scan for an exact src match; the first match wins and ends the search.
            for (JsonNode asset : skinLibrary) {
                String src = asset.get("src").asText();
                if (debug) { System.out.println("          Compare > " + src + " (library.json src)  ==  " + relPath + " (file path) ? " + src.equals(relPath)); }
                
                if (src.equals(relPath)) {
                    found = true;

                    if (lang != null) {
                        // A tokenized file requires the matched asset to carry a "langs" array
                        // that includes the code taken from the path.
                        final List<String> langs = Arrays.asList(mapper.readValue(asset.get("langs").toString(), String[].class));
                        if (!langs.contains(lang)) {
                            throw new Exception("Lang '" + lang + "' is missing from library asset '"+src+"'");
                        }
                    }
                    break;
                }
            }

            if (!found) {
                throw new Exception("'assets' directory contains a file with path " + path + " that does not exist in the library.json");
            }
        }
    }

    /**
     * For each skin, each non-removed files.skin element whose src equals a library asset src
     * requires that asset's "recommended" array to include the skin name; elements matching no
     * library asset pass. library.json is parsed again for every skin.
     */
    private void verifyRecommendations() throws Exception{
        for (String skin : skins) {
            File f = new File(target.getPath()+"/webapp/skins/"+skin+"/gamedescriptor.json");
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode node = (ObjectNode) mapper.readTree(f);

            JsonNode gdSkinNode = node.get("files").get("skin");
            
            File libraryFile = new File(target.getPath()+"/webapp/library.json");
            ObjectNode libNode = (ObjectNode) mapper.readTree(libraryFile);
            JsonNode skinLibrary = libNode.get("library").get("skin");
            
            for (JsonNode element : gdSkinNode) {
                String gdSrc = element.get("src").asText();

                // Elements flagged removed are skipped; asBoolean also treats the text "true" as
                // true.
                if (!(element.has("removed") && element.get("removed").asBoolean())) {
                    for (JsonNode asset : skinLibrary) {
                        if (gdSrc.equals(asset.get("src").asText())) {
                            // A missing "recommended" becomes an empty list, so any matched asset
                            // without it fails for every skin.
                            final List<String> recommended = asset.has("recommended") ? Arrays.asList(mapper.readValue(asset.get("recommended").toString(), String[].class)) : new ArrayList<String>();
                            if (!recommended.contains(skin)) {
                                throw new Exception("Game Descriptor for '" + skin + "' has an element with src '" + gdSrc + "' but this skin is NOT set as a recommendation in the library");
                            } else {
                                // Stops at the first matching asset that lists the skin, so later
                                // assets with the same src are not checked.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
