// Part of the replacement servers: reads the app's report bodies, lines of "[section]",
// "{block}" and "key: value", into a list of sections with their values.
package servers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Sections {

	/** One "[name]" section, or one "{name}" block inside it, and its values. */
	public static class Section {
		public final String name;
		public final Map<String, String> values = new LinkedHashMap<String, String>();

		Section(String name) {
			this.name = name;
		}
	}

	public final List<Section> all = new ArrayList<Section>();

	public Sections(String text) {
		Section current = null;
		String outer = "";
		for (String line : text.split("\n")) {
			line = line.replace("\0", "").trim();
			if (line.startsWith("[") && line.endsWith("]")) {
				outer = line.substring(1, line.length() - 1);
				all.add(current = new Section(outer));
			} else if (line.startsWith("{") && line.endsWith("}")) {
				all.add(current = new Section(outer + "." + line.substring(1, line.length() - 1)));
			} else if (current != null && line.indexOf(": ") > 0) {
				int colon = line.indexOf(": ");
				current.values.put(line.substring(0, colon), line.substring(colon + 2));
			}
		}
	}

	/** The value of key in the first section called name, or null. */
	public String get(String name, String key) {
		for (Section s : all) {
			if (s.name.equals(name) && s.values.containsKey(key)) {
				return s.values.get(key);
			}
		}
		return null;
	}

	public int count(String name) {
		int n = 0;
		for (Section s : all) {
			if (s.name.equals(name)) {
				n++;
			}
		}
		return n;
	}
}
