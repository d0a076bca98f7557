package com.meltatra.portalserver.gateway.javascript;

import com.meltatra.portalserver.gwutils.PropertiesProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.InfixExpression;
import org.mozilla.javascript.ast.KeywordLiteral;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.NumberLiteral;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.StringLiteral;
import org.mozilla.javascript.ast.VariableInitializer;

/**
 * Finds the places in a script that the gateway rewrites (HTMLTranslator.parseJS), parsing it
 * with Rhino. Each place is appended to the output list as Integers: the line (from 0, lines as
 * a BufferedReader reads them), the offset in that line, the opcode and, for opcodes 1, 2, 3 and
 * 8, the length of the text; the places come in the order of the script. The text of a string
 * place is what lies between its quotes.
 * <ul>
 * <li>1 a URL: a string given to a name of the gateway's JavaScriptVariables (location, href,
 * src, ...: an assignment or var, matched by its last dotted parts);
 * <li>4 and 5 open and close the URL converter call around any other expression given to such
 * a name;
 * <li>2 an HTML string: the strings given to a JavaScriptHTMLVariables name (innerHTML) or in the
 * arguments of a JavaScriptHTML function (document.write), also within a "+" concatenation;
 * <li>3 a script in a string: the first argument of eval, setTimeout and setInterval;
 * <li>8 a URL or a script: a string first argument of a JavaScriptRewrite function
 * (window.open);
 * <li>6 and 7 open and close the pathname helper around a read of a JavaScriptVariableConvert
 * name (location.pathname).
 * </ul>
 */
public class Parser {

    private static final int URL = 1;
    private static final int HTML = 2;
    private static final int SCRIPT = 3;
    private static final int OPEN_CONVERT = 4;
    private static final int CLOSE_CONVERT = 5;
    private static final int OPEN_PATHNAME = 6;
    private static final int CLOSE_PATHNAME = 7;
    private static final int URL_OR_SCRIPT = 8;

    private static Set urlVariables;
    private static Set htmlVariables;
    private static Set convertVariables;
    private static Set htmlFunctions;
    private static Set rewriteFunctions;
    private static Set scriptFunctions = new HashSet();

    static {
        urlVariables = PropertiesProfile.getAppHashSet("JavaScriptVariables", false);
        htmlVariables = PropertiesProfile.getAppHashSet("JavaScriptHTMLVariables", false);
        convertVariables = PropertiesProfile.getAppHashSet("JavaScriptVariableConvert", false);
        htmlFunctions = new HashSet(PropertiesProfile.getAppList("JavaScriptHTML"));
        rewriteFunctions = new HashSet(PropertiesProfile.getAppList("JavaScriptRewrite"));
        scriptFunctions.add("eval");
        scriptFunctions.add("setTimeout");
        scriptFunctions.add("setInterval");
    }

    private List out;
    private List places = new ArrayList();

    /**
     * @param out the list the places are appended to
     */
    public Parser(List out) {
        this.out = out;
    }

    /**
     * Parses code and appends its places to the output list.
     * @param code the script
     * @param name the script's name, for messages
     * @return true when the places were appended
     * @throws JavaScriptException if the script cannot be parsed
     */
    public boolean parse(String code, String name) throws JavaScriptException {
        CompilerEnvirons env = new CompilerEnvirons();
        env.setLanguageVersion(Context.VERSION_ES6);
        env.setRecordingComments(false);
        env.setReservedKeywordAsIdentifier(true);
        AstRoot root;
        try {
            root = new org.mozilla.javascript.Parser(env, new Reporter()).parse(code, name, 1);
        } catch (RhinoException e) {
            throw new JavaScriptException(name + ": " + e.getMessage());
        }
        places.clear();
        root.visit(new Finder());
        Collections.sort(places, new Comparator() {
            public int compare(Object a, Object b) {
                Place p = (Place) a;
                Place q = (Place) b;
                if (p.pos != q.pos) {
                    return p.pos < q.pos ? -1 : 1;
                }
                // a call closed here comes before one opened here
                boolean pc = p.opcode == CLOSE_CONVERT || p.opcode == CLOSE_PATHNAME;
                boolean qc = q.opcode == CLOSE_CONVERT || q.opcode == CLOSE_PATHNAME;
                if (pc != qc) {
                    return pc ? -1 : 1;
                }
                return p.seq - q.seq;
            }
        });
        int[] lineStarts = lineStarts(code);
        for (int i = 0; i < places.size(); i++) {
            Place p = (Place) places.get(i);
            int line = lineOf(lineStarts, p.pos);
            out.add(new Integer(line));
            out.add(new Integer(p.pos - lineStarts[line]));
            out.add(new Integer(p.opcode));
            if (p.length >= 0) {
                out.add(new Integer(p.length));
            }
        }
        return true;
    }

    /** Where each line starts, its end being "\n", "\r" or "\r\n". */
    private static int[] lineStarts(String code) {
        List starts = new ArrayList();
        starts.add(new Integer(0));
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '\r' && i + 1 < code.length() && code.charAt(i + 1) == '\n') {
                i++;
            }
            if (c == '\r' || c == '\n') {
                starts.add(new Integer(i + 1));
            }
        }
        int[] a = new int[starts.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = ((Integer) starts.get(i)).intValue();
        }
        return a;
    }

    private static int lineOf(int[] lineStarts, int pos) {
        int line = 0;
        while (line + 1 < lineStarts.length && lineStarts[line + 1] <= pos) {
            line++;
        }
        return line;
    }

    /** The dotted name of a name or property chain ("window.location.href"), else null. */
    private static String dottedName(AstNode n) {
        if (n instanceof Name) {
            return ((Name) n).getIdentifier();
        }
        if (n instanceof KeywordLiteral && n.getType() == Token.THIS) {
            return "this";
        }
        if (n instanceof PropertyGet) {
            PropertyGet pg = (PropertyGet) n;
            String target = dottedName(pg.getTarget());
            String property = pg.getProperty().getIdentifier();
            return (target == null) ? property : target + "." + property;
        }
        return null;
    }

    /** Whether the name, or its last dotted parts, is in the set. */
    private static boolean matches(AstNode n, Set names) {
        String name = dottedName(n);
        while (name != null) {
            if (names.contains(name)) {
                return true;
            }
            int dot = name.indexOf('.');
            name = (dot == -1) ? null : name.substring(dot + 1);
        }
        return false;
    }

    private void add(int pos, int opcode, int length) {
        places.add(new Place(pos, opcode, length, places.size()));
    }

    /** A string's text, between its quotes. */
    private void addString(StringLiteral s, int opcode) {
        add(s.getAbsolutePosition() + 1, opcode, s.getLength() - 2);
    }

    private void addWrapped(AstNode n, int open, int close) {
        add(n.getAbsolutePosition(), open, -1);
        add(n.getAbsolutePosition() + n.getLength(), close, -1);
    }

    /** Adds the strings of a string or "+" concatenation as opcode; false if there are none. */
    private boolean addStrings(AstNode n, int opcode) {
        if (n instanceof ParenthesizedExpression) {
            return addStrings(((ParenthesizedExpression) n).getExpression(), opcode);
        }
        if (n instanceof StringLiteral) {
            addString((StringLiteral) n, opcode);
            return true;
        }
        if (n instanceof InfixExpression && n.getType() == Token.ADD) {
            InfixExpression in = (InfixExpression) n;
            boolean left = addStrings(in.getLeft(), opcode);
            boolean right = addStrings(in.getRight(), opcode);
            if (left || right) {
                if (!left) {
                    in.getLeft().visit(new Finder());
                }
                if (!right) {
                    in.getRight().visit(new Finder());
                }
            }
            return left || right;
        }
        return false;
    }

    /** A value given to a name: rewritten by the name's kind; false if left to the walk. */
    private boolean value(AstNode target, AstNode value, boolean plainAssign) {
        if (value == null) {
            return false;
        }
        if (plainAssign && matches(target, urlVariables)) {
            if (value instanceof StringLiteral) {
                addString((StringLiteral) value, URL);
            } else if (!(value instanceof NumberLiteral) && !(value instanceof KeywordLiteral)) {
                addWrapped(value, OPEN_CONVERT, CLOSE_CONVERT);
            }
            return true;
        }
        if (matches(target, htmlVariables)) {
            return addStrings(value, HTML);
        }
        return false;
    }

    private class Finder implements NodeVisitor {

        public boolean visit(AstNode node) {
            if (node instanceof Assignment) {
                Assignment a = (Assignment) node;
                if (!value(a.getLeft(), a.getRight(), a.getType() == Token.ASSIGN)) {
                    a.getRight().visit(this);
                }
                // the assigned name is not a read
                AstNode left = a.getLeft();
                if (left instanceof PropertyGet) {
                    ((PropertyGet) left).getTarget().visit(this);
                } else if (!(left instanceof Name)) {
                    left.visit(this);
                }
                return false;
            }
            if (node instanceof VariableInitializer) {
                VariableInitializer v = (VariableInitializer) node;
                if (!value(v.getTarget(), v.getInitializer(), true)
                        && v.getInitializer() != null) {
                    v.getInitializer().visit(this);
                }
                return false;
            }
            if (node instanceof FunctionCall) {
                FunctionCall call = (FunctionCall) node;
                List args = call.getArguments();
                boolean[] done = new boolean[args.size()];
                if (matches(call.getTarget(), htmlFunctions)) {
                    for (int i = 0; i < args.size(); i++) {
                        done[i] = addStrings((AstNode) args.get(i), HTML);
                    }
                } else if (args.size() > 0 && args.get(0) instanceof StringLiteral) {
                    if (matches(call.getTarget(), rewriteFunctions)) {
                        addString((StringLiteral) args.get(0), URL_OR_SCRIPT);
                        done[0] = true;
                    } else if (matches(call.getTarget(), scriptFunctions)) {
                        addString((StringLiteral) args.get(0), SCRIPT);
                        done[0] = true;
                    }
                }
                if (call.getTarget() instanceof PropertyGet) {
                    ((PropertyGet) call.getTarget()).getTarget().visit(this);
                } else {
                    call.getTarget().visit(this);
                }
                for (int i = 0; i < args.size(); i++) {
                    if (!done[i]) {
                        ((AstNode) args.get(i)).visit(this);
                    }
                }
                return false;
            }
            if ((node instanceof PropertyGet || node instanceof Name)
                    && !convertVariables.isEmpty() && matches(node, convertVariables)) {
                addWrapped(node, OPEN_PATHNAME, CLOSE_PATHNAME);
                return false;
            }
            return true;
        }
    }

    private static class Place {
        final int pos;
        final int opcode;
        final int length;
        final int seq;

        Place(int pos, int opcode, int length, int seq) {
            this.pos = pos;
            this.opcode = opcode;
            this.length = length;
            this.seq = seq;
        }
    }

    /** Warnings are ignored; an error ends the parse. */
    private static class Reporter implements ErrorReporter {

        public void warning(String message, String sourceName, int line, String lineSource,
                int lineOffset) {
        }

        public void error(String message, String sourceName, int line, String lineSource,
                int lineOffset) {
            throw new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
        }

        public EvaluatorException runtimeError(String message, String sourceName, int line,
                String lineSource, int lineOffset) {
            return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
        }
    }
}
