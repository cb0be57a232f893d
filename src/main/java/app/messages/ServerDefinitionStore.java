package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.util.Logger2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * The server definitions read from agis_network.def in the config directory. The store made
 * last is the current one, which the static look-ups read.
 */
public class ServerDefinitionStore {

	private static final String logTag = "ServerDefinitionStore";
	private static ServerDefinitionStore current = new ServerDefinitionStore(null);

	private final ArrayList<ServerDefinition> definitions = new ArrayList<>();

	/** Reads agis_network.def from the config directory and becomes the current store. */
	public ServerDefinitionStore() {
		this(new File(AppConstants.configDir, "agis_network.def"));
	}

	/** Reads the given network file (none when null) and becomes the current store. */
	public ServerDefinitionStore(File networkFile) {
		if (networkFile != null) load(networkFile);
		current = this;
	}

	/** Adds each line of the file that parses as a definition; '#' starts a comment line. */
	public void load(File networkFile) {
		if (!networkFile.exists()) return;
		try (BufferedReader in = new BufferedReader(new FileReader(networkFile))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) continue;
				ServerDefinition d = ServerDefinition.parse(line);
				if (d != null) addDefinition(d);
			}
		} catch (Exception e) {
			Logger2.error(logTag, "load failed: " + e);
		}
	}

	/** Adds the definition, replacing one of the same name. */
	public synchronized void addDefinition(ServerDefinition def) {
		for (int i = 0; i < definitions.size(); i++) {
			if (definitions.get(i).getName().trim().equalsIgnoreCase(def.getName().trim())) {
				definitions.set(i, def);
				return;
			}
		}
		definitions.add(def);
	}

	public ArrayList<ServerDefinition> getDefinitions() {return definitions;}
	public synchronized int getCount() {return definitions.size();}
	public synchronized int size() {return definitions.size();}
	public synchronized ServerDefinition get(int i) {return (i >= 0 && i < definitions.size()) ? definitions.get(i) : null;}

	public synchronized void refresh() {
		definitions.clear();
		load(new File(AppConstants.configDir, "agis_network.def"));
	}

	public void dumpToLog() {
		for (int i = 0; i < definitions.size(); i++) {
			Logger2.debug(logTag, String.format("dumpToLog - %03d. %s", i, definitions.get(i).serialize()));
		}
	}

	public static ServerDefinitionStore getCurrent() {return current;}

	public static ServerDefinition getDefinition(int i) {return current.get(i);}

	/** The definition of that name, ignoring case and spaces. */
	public static ServerDefinition findByName(String name) {
		if (name == null) return null;
		ServerDefinitionStore store = current;
		synchronized (store) {
			for (ServerDefinition d : store.definitions) {
				if (d.getName().trim().equalsIgnoreCase(name.trim())) return d;
			}
		}
		return null;
	}

	public static ServerDefinition lookup(String name) {return findByName(name);}
}
