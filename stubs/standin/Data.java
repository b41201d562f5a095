// Stands in for the locator's and the hosts' records: the accounts and computers of data.txt.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accounts and computers, one record a line: {@code account|computer key=value ...}; a value may
 * be quoted with {@code "} to hold spaces; {@code #} at the start of a line or after white space
 * starts a comment. The maps may be changed (a woken computer goes online, a password is changed,
 * a host login keeps the password it accepted for the stream host as {@code accepted}).
 */
public class Data {
	private static final Pattern PAIR = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|(\\S*))");

	public final List<Map<String, String>> accounts = new ArrayList<>(), computers = new ArrayList<>();

	public static Data load(File f) {
		Data d = new Data();
		try {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				line = line.replaceAll("(^|\\s)#.*", "").trim();
				if (line.isEmpty()) {
					continue;
				}
				Map<String, String> r = new ConcurrentHashMap<>();
				Matcher m = PAIR.matcher(line);
				while (m.find()) {
					r.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
				}
				(line.startsWith("account") ? d.accounts : d.computers).add(r);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return d;
	}

	/** The computer whose name (any case) or certificate id this is, or null. */
	public Map<String, String> computer(String nameOrCertId) {
		for (Map<String, String> c : computers) {
			if (c.get("cert").equals(nameOrCertId) || c.get("name").equalsIgnoreCase(nameOrCertId)) {
				return c;
			}
		}
		return null;
	}
}
