/*
 * Holds one rule's text line exactly as given; nothing here parses or checks it.
 */
package com.zenmevio.adblocker.adblock;

/**
 * One blocking rule, as RuleParser read it from a line: hosts-file lines start with "h ".
 */
public class Rule {
	private final String line;

	public Rule(String line) {
		this.line = line;
	}

	public String getLine() {
		return line;
	}
}
