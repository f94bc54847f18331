/*
 * Parses layout XML into DOM nodes, reads and writes attributes, and evaluates JavaScript snippets
 * with Rhino. Each evaluation enters a new Context in interpreted mode with a fresh scope, wraps
 * the caller's variable declarations and the expression in a function, defines that function and
 * then calls it. Most failures are printed rather than thrown and leave a default result. The
 * evaluators differ only in how they convert the result: to a boolean, a string, a URI-encoded
 * string, a String[] or Bundle, or the raw Rhino object.
 */
package info.dataset.apollo.dynlayouts;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DynamicLayoutUtils {

    /**
     * Returns the document element, or null when parsing or reading fails. getBytes uses the
     * platform default charset.
     */
    public static Node getRootNode(String xml) {
        Node Result = null;
        try (InputStream inputStream = new ByteArrayInputStream(xml.getBytes())) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                // Reject DOCTYPE declarations where the parser supports it (no external entities)
                try {
                    // This feature name is specific to Xerces-based parsers; a parser that does
                    // not know it throws ParserConfigurationException, which is ignored here, so
                    // parsing goes on without the restriction.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                }
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document document = db.parse(inputStream);
                Result = document.getDocumentElement();
            } catch (ParserConfigurationException | SAXException ParseError) {
                ParseError.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Result;
    }

    public static void setAttrValue(Node node, String attrName, String attrValue) {
        if (node instanceof Element) {
            ((Element) node).setAttribute(attrName, attrValue);
        }
    }

    /**
     * Returns "" both for a node that is not an element and for a missing attribute, since
     * Element.getAttribute gives "" when the attribute is absent.
     */
    public static String getAttrValue(Node node, String attrName) {
        String Result = "";
        if (node instanceof Element) {
            Result = ((Element) node).getAttribute(attrName);
        }
        return Result;
    }

    /**
     * Also returns "" when the attribute is missing, matching the Node overload.
     */
    public static String getAttrValue(NamedNodeMap attrs, String attrName) {
        String Result = "";
        Attr attr = (Attr) attrs.getNamedItem(attrName);
        if (attr != null) {
            Result = attr.getValue();
        }
        return Result;
    }

    @NonNull
    public static ArrayList<xmlNodeInfo> getChildNodesXml(@NonNull Node node) {
        ArrayList<xmlNodeInfo> Result = new ArrayList<>();
        NodeList nodeList = node.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node currentNode = nodeList.item(i);
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                Result.add(new xmlNodeInfo(currentNode));
            }
        }
        return Result;
    }

    /**
     * A null result, from a failure or an empty result, becomes "".
     */
    public static String evalJsStringExpr(String localvars, String expression) {
        String Result = "";
        Object oData = DynamicLayoutUtils.evalJsExpression(localvars, expression, false);
        if (oData != null) {
            Result = String.valueOf(oData);
        }
        return Result;
    }

    /**
     * The expression's value is passed through encodeURI; for example "'a b'" gives "a%20b".
     */
    public static String evalJsUrlExpr(String localvars, String expression) {
        String Result = "";
        Object oData = DynamicLayoutUtils.evalJsExpression(localvars, expression, true);
        if (oData != null) {
            Result = String.valueOf(oData);
        }
        return Result;
    }

    /**
     * Unlike the other evaluators, a syntax error thrown by evaluateString here is not caught and
     * reaches the caller, after Context.exit has run in the finally block.
     */
    public static boolean evalJsBooleanExpr(String localvars, String expression) {
        boolean Result = false;
        Context rhino = Context.enter();

        try {
            // Level -1 makes Rhino interpret scripts instead of compiling them to JVM bytecode,
            // which Android cannot load at run time.
            rhino.setOptimizationLevel(-1);
            // initSafeStandardObjects sets up the standard JavaScript objects without the Packages
            // and java bridges to Java classes.
            Scriptable scope = rhino.initSafeStandardObjects();
            // localvars goes on its own line inside the function, so declarations such as "var n =
            // 2;" are visible to the returned expression.
            rhino.evaluateString(scope, "function getBooleanResult() { " + localvars + "\nreturn " + expression + "; }",
                    "JavaScript", 1, null);
            Object obj = scope.get("getBooleanResult", scope);
            if (obj instanceof Function) {
                try {
                    // Context.toBoolean applies JavaScript truthiness, so 0, "", null and
                    // undefined give false.
                    Result = Context.toBoolean(((Function) obj).call(rhino, scope, scope, new Object[0]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            Context.exit();
        }
        return Result;
    }

    /**
     * functionBody must contain its own return statement; without one the call yields Rhino's
     * Undefined instance, not null.
     */
    public static Object evalJsFunctionBody(String localvars, String functionBody) {
        Object Result = null;
        Context rhino = Context.enter();

        try {
            rhino.setOptimizationLevel(-1);
            Scriptable scope = rhino.initSafeStandardObjects();

            try {
                rhino.evaluateString(scope, "function getResult() { " + localvars + "\n" + functionBody + " }",
                        "JavaScript", 1, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When the definition failed, getResult is not in the scope and scope.get returns
            // NOT_FOUND, which is not a Function, so the result stays null.
            Object obj = scope.get("getResult", scope);
            if (obj instanceof Function) {
                try {
                    Result = ((Function) obj).call(rhino, scope, scope, new Object[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            Context.exit();
        }
        return Result;
    }

    public static Object evalJsExpression(String localvars, String expression, boolean encodeURI) {
        Object Result = null;
        Context rhino = Context.enter();
        try {
            rhino.setOptimizationLevel(-1);
            Scriptable scope = rhino.initSafeStandardObjects();
            String pExpression;

            if (encodeURI) {
                pExpression = "encodeURI(" + expression + ")";
            } else {
                pExpression = expression;
            }

            try {
                rhino.evaluateString(scope, "function getResult() { " + localvars + "\nreturn " + pExpression + "; }",
                        "JavaScript", 1, null);
            } catch (Exception e) {
                // Not valid script: retry treating the expression as a string literal
                if (encodeURI) {
                    // The retry treats the text as a single-quoted string literal; for example
                    // Hello world, which does not parse as script, becomes 'Hello world'. Text
                    // that itself contains a single quote fails again.
                    pExpression = "encodeURI('" + expression + "')";
                } else {
                    pExpression = "'" + expression + "'";
                }
                try {
                    rhino.evaluateString(scope, "function getResult() { " + localvars + "\nreturn " + pExpression + "; }",
                            "JavaScript", 1, null);
                } catch (Exception e2) {
                    // This prints the first parse error, not the one from the retry.
                    e.printStackTrace();
                }
            }

            Object obj = scope.get("getResult", scope);
            if (obj instanceof Function) {
                try {
                    Object tmpResult = ((Function) obj).call(rhino, scope, scope, new Object[0]);
                    // Arrays become String[] and objects become a Bundle; any other value goes
                    // through JavaScript ToString, so 3 gives "3" and undefined gives "undefined".
                    if (tmpResult instanceof NativeArray) {
                        Result = NativeArrayToStringArray((NativeArray) tmpResult);
                    } else if (tmpResult instanceof NativeObject) {
                        NativeObject nObj = (NativeObject) tmpResult;
                        Bundle bResult = new Bundle();
                        for (Object oKey : nObj.keySet()) {
                            Object oValue = nObj.get(oKey);
                            // Only string and array members go into the Bundle. Numbers, booleans
                            // and nested objects are dropped. A string built by concatenation is a
                            // CharSequence (ConsString), not a String.
                            if (oValue instanceof CharSequence) {
                                bResult.putString(oKey.toString(), Context.toString(oValue));
                            }
                            if (oValue instanceof NativeArray) {
                                bResult.putStringArray(oKey.toString(), NativeArrayToStringArray((NativeArray) oValue));
                            }
                        }
                        Result = bResult;
                    } else {
                        Result = Context.toString(tmpResult);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            Context.exit();
        }
        return Result;
    }

    /**
     * The array is sized by the script array's length, and only indices that hold values are
     * filled, so [1,,3] gives {"1", null, "3"}.
     */
    private static String[] NativeArrayToStringArray(NativeArray nArray) {
        String[] Result = new String[(int) nArray.getLength()];
        for (Object idObj : nArray.getIds()) {
            int idx = (int) idObj;
            Result[idx] = Context.toString(nArray.get(idx, null));
        }
        return Result;
    }

    /**
     * Returns the raw Rhino value, such as a NativeArray, with no conversion;
     * DynamicJsSpinnerAdapter relies on this to read nested arrays.
     */
    public static Object evalNativeJs(String localvars, String expression) {
        Object Result = null;
        Context rhino = Context.enter();

        try {
            rhino.setOptimizationLevel(-1);
            Scriptable scope = rhino.initSafeStandardObjects();

            try {
                rhino.evaluateString(scope, "function getResult() { " + localvars + "\nreturn " + expression + "; }",
                        "JavaScript", 1, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Object obj = scope.get("getResult", scope);
            if (obj instanceof Function) {
                try {
                    Result = ((Function) obj).call(rhino, scope, scope, new Object[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            Context.exit();
        }
        return Result;
    }

    /**
     * Wraps one DOM node so that it can be serialized back to XML text.
     */
    public static class xmlNodeInfo {
        private Node mNode;

        public xmlNodeInfo(Node xmlNode) {
            this.mNode = xmlNode;
        }

        public Node getNode() {
            return mNode;
        }

        public String getNodeXml() {
            String Result = "";
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(buffer);
            DOMSource source = new DOMSource(mNode);
            try {
                // Runs an identity transformer that writes the node and its subtree into the
                // buffer; on failure "" is returned.
                TransformerFactory.newInstance().newTransformer().transform(source, result);
                Result = new String(buffer.toByteArray());
            } catch (TransformerException e) {
                e.printStackTrace();
            }
            return Result;
        }
    }
}
