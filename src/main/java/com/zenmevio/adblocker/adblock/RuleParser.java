/*
 * Splits raw filter text into lines and turns each non-blank line into a Rule, keeping input
 * order.
 */
package com.zenmevio.adblocker.adblock;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * parse the raw rules
 */
public class RuleParser {

    public static List<Rule> parse(String content, boolean ignoreUncompatibleRules) {
        Scanner scanner = new Scanner(content);
        return parse(scanner, ignoreUncompatibleRules);
    }

    /**
     * Reads until the scanner reports no further token, trimming each line so indented or padded
     * rules match the checks below.
     */
    public static List<Rule> parse(Scanner scanner, boolean ignoreUncompatibleRules) {
        List<Rule> rules = new ArrayList<>();
        while (scanner.hasNext()) {
            String line = scanner.nextLine().trim();
            if (TextUtils.isEmpty(line))
                continue;
            // Lines starting with '#' or '//' are dropped only when ignoreUncompatibleRules is
            // true; otherwise they become Rules like any other line.
            if (ignoreUncompatibleRules) {
                // skip comment lines
                if (line.charAt(0) == '#' || line.startsWith("//"))
                    continue;
            }
            if (line.startsWith("127.0.0.1")) {
                line = line.replace("127.0.0.1", "h");
            }
            Rule rule = new Rule(line);
            rules.add(rule);
        }
        return rules;
    }
}
