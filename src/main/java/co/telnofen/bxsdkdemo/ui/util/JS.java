/*
 * Each builder pastes its argument into a DOM snippet and hands it to run(), giving a javascript:
 * URL that a web view can load to change the current page.
 */
package co.telnofen.bxsdkdemo.ui.util;

/**
 * 生成隐藏或移除页面节点的 javascript: 链接；页面上没有该节点时什么也不做
 */
public class JS {

    public static String getHideNodeByClassName(String className) {
        return run("var nodes=document.getElementsByClassName('" + className + "');"
                + "for(var i=0;i<nodes.length;i++){nodes[i].style.display='none';}");
    }

    /**
     * index is zero-based among the matches; an index past the end gives undefined, which the if
     * skips.
     */
    public static String getHideNodeByClassName(String className, int index) {
        return run("var node=document.getElementsByClassName('" + className + "')[" + index + "];"
                + "if(node){node.style.display='none';}");
    }

    public static String getHideNodeById(String id) {
        return run("var node=document.getElementById('" + id + "');"
                + "if(node){node.style.display='none';}");
    }

    public static String getRemoveNodeById(String id) {
        return run("var node=document.getElementById('" + id + "');"
                + "if(node){node.parentNode.removeChild(node);}");
    }

    private static String run(String body) {
        // The function wrapper keeps the vars out of the page's globals and yields undefined, so
        // loading the URL leaves the page in place.
        return "javascript:(function(){" + body + "})()";
    }
}
