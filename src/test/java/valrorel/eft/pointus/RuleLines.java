package valrorel.eft.pointus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Console lines searched by whole-line pattern. */
final class RuleLines {

	private RuleLines() {
	}

	/** The first line matching the pattern, or a failure listing the lines. */
	static Matcher find(List<String> lines, String regex) {
		// Patterns must match the whole line, so a prefix check needs a trailing .*.
		Pattern pattern = Pattern.compile(regex);
		for (String line : lines) {
			Matcher matcher = pattern.matcher(line);
			if (matcher.matches()) {
				return matcher;
			}
		}
		throw new AssertionError("no line like " + regex + " in " + lines);
	}

	/** The last line, such as the RESULT line of a command. */
	static String last(List<String> lines) {
		// Throws IndexOutOfBoundsException on an empty list.
		return lines.get(lines.size() - 1);
	}

	/** The index of the first line matching the pattern, -1 if none does. */
	static int indexOf(List<String> lines, String regex) {
		// Uses the same whole-line matching as find.
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).matches(regex)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Lines matching the whole pattern; 0 for none.
	 */
	static long count(List<String> lines, String regex) {
		return lines.stream().filter(line -> line.matches(regex)).count();
	}

	static void none(List<String> lines, String regex) {
		// Passes on an empty list.
		assertTrue(indexOf(lines, regex) < 0, "unexpected line like " + regex + " in " + lines);
	}
}
