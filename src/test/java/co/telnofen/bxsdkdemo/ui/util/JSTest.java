/*
 * Every JS builder is checked by evaluating its script, minus the javascript: prefix, after a
 * hand-written page and then comparing a "hidden/remaining" id string; a missing class or id must
 * leave that string unchanged.
 */
package co.telnofen.bxsdkdemo.ui.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.mozilla.javascript.Context;

/** Runs the scripts in Rhino against a small page of three nodes: a and b of class "sec zmd_list", c of class "sec". */
public class JSTest {

    /**
     * getElementsByClassName keeps nodes that carry every space-separated class asked for, as the
     * DOM does, and removeChild splices the node out of the shared array, so a removal shows after
     * the slash.
     */
    private static final String PAGE = "function el(id,cls){return {id:id,className:cls,style:{display:''},"
            + "parentNode:{removeChild:function(n){nodes.splice(nodes.indexOf(n),1);}}};}"
            + "var nodes=[el('a','sec zmd_list'),el('b','sec zmd_list'),el('c','sec')];"
            + "var document={getElementsByClassName:function(names){return nodes.filter(function(n){"
            + "return names.split(' ').every(function(c){return n.className.split(' ').indexOf(c)>=0;});});},"
            + "getElementById:function(id){return nodes.filter(function(n){return n.id==id;})[0]||null;}};";

    /** The ids of the hidden nodes, then those left on the page, after the script has run. */
    private static String run(String url) {
        Context cx = Context.enter();
        try {
            // Arrays joined with + become comma lists, so hiding "sec" gives "a,b,c/a,b,c" and
            // removing b gives "/a,c".
            return Context.toString(cx.evaluateString(cx.initStandardObjects(), PAGE + url.substring("javascript:".length())
                    + ";nodes.filter(function(n){return n.style.display=='none';}).map(function(n){return n.id;})"
                    + "+'/'+nodes.map(function(n){return n.id;})", "page", 1, null));
        } finally {
            // Every Context.enter needs this exit to release the thread's context, even when
            // evaluation throws.
            Context.exit();
        }
    }

    @Test
    public void scriptsHideOrRemoveTheirNodesAndLeaveAPageWithoutThem() {
        assertEquals("a,b,c/a,b,c", run(JS.getHideNodeByClassName("sec")));
        // Index 1 of the two "sec zmd_list" matches is b.
        assertEquals("b/a,b,c", run(JS.getHideNodeByClassName("sec zmd_list", 1)));
        assertEquals("c/a,b,c", run(JS.getHideNodeById("c")));
        assertEquals("/a,c", run(JS.getRemoveNodeById("b")));
        for (String missing : new String[] {JS.getHideNodeByClassName("pay_04", 1), JS.getHideNodeById("footer"), JS.getRemoveNodeById("bottom")}) {
            assertEquals("/a,b,c", run(missing));
        }
    }
}
