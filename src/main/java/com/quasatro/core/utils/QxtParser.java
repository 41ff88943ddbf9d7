package com.quasatro.core.utils;

import com.quasatro.core.entities.Qcm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads QXT, questions written as plain text. Questions are separated by blank lines; in a
 * question:
 * <ul>
 * <li>lines starting with none of the marks below make the question text;</li>
 * <li>"+ text" is a right proposition, "- text" a wrong one;</li>
 * <li>"! text" is a comment, shown with the correction;</li>
 * <li>"@key: value" is a property: "type" gives the question type ("auto" when none is given),
 * "id" its id, any other key an extra of the question;</li>
 * <li>lines starting with "#" are notes of the file and are skipped.</li>
 * </ul>
 * For example:
 * <pre>
 * What is the capital of France?
 * + Paris
 * - Lyon
 * ! Paris has been the capital since 987.
 * </pre>
 */
public abstract class QxtParser {

    /**
     * Sees each question once read, and gives the question to keep (null drops it).
     */
    public interface ParsingInterceptor {
        Qcm onQcmParsed(String name, Qcm qcm);
    }

    public static List<Qcm> parse(InputStream in) throws IOException {
        return parse(in, null, null);
    }

    /**
     * @param name        the name of the source, given to the interceptor
     * @param interceptor may be null
     */
    public static List<Qcm> parse(InputStream in, String name, ParsingInterceptor interceptor) throws IOException {
        List<Qcm> qcms = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Qcm qcm = null;
        StringBuilder question = new StringBuilder();
        for (String line; (line = reader.readLine()) != null; ) {
            String text = line.trim();
            if (text.startsWith("#"))
                continue;
            if (text.isEmpty()) {
                add(qcms, qcm, question, name, interceptor);
                qcm = null;
                question.setLength(0);
                continue;
            }
            if (qcm == null)
                qcm = new Qcm();
            char mark = text.charAt(0);
            String value = text.substring(1).trim();
            if (mark == '+' || mark == '-') {
                qcm.addProposition(new Qcm.Proposition(value, mark == '+'));
            } else if (mark == '!') {
                qcm.addComment(new Qcm.Comment(value));
            } else if (mark == '@' && value.contains(":")) {
                String key = value.substring(0, value.indexOf(':')).trim();
                String property = value.substring(value.indexOf(':') + 1).trim();
                if ("type".equals(key))
                    qcm.setType(property);
                else if ("id".equals(key))
                    qcm.setId(property);
                else
                    qcm.putExtra(key, property);
            } else {
                question.append(question.length() > 0 ? "\n" : "").append(text);
            }
        }
        add(qcms, qcm, question, name, interceptor);
        return qcms;
    }

    private static void add(List<Qcm> qcms, Qcm qcm, StringBuilder question, String name, ParsingInterceptor interceptor) {
        if (qcm == null)
            return;
        qcm.setQuestion(new Qcm.Question(question.toString()));
        if (qcm.getType() == null)
            qcm.setType("auto");
        if (interceptor != null)
            qcm = interceptor.onQcmParsed(name, qcm);
        if (qcm != null)
            qcms.add(qcm);
    }
}
