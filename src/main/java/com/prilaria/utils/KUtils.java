/*
 * Shows a one-message form with an OK and an exit command on the given MIDlet's display. OK asks
 * the platform to open a fixed web address, and exit ends the MIDlet. gotoURL must run before any
 * command arrives, because commandAction reads the midlet that gotoURL stores in static fields.
 */
package com.prilaria.utils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class KUtils implements CommandListener {

    private static String defaultURL = "http://203.0.113.10/mbgl/index.jsp?t=1002";
    private static KUtils instance = null;
    static Command cmdOK = new Command("确定", Command.OK, 1);
    static Command cmdCancel = new Command("退出", Command.CANCEL, 1);
    static Display display;
    static MIDlet midlet;
    static Form form;

    public KUtils() {

    }

    /**
     * Creates the single listener on first use; the check is not synchronized.
     */
    private static KUtils getInstance() {
        if (instance == null) {
            instance = new KUtils();
        }
        return instance;
    }


    /**
     * 显示更多游戏推荐界面,确定后可跳转到默认网页
     *
     * @param mid 当前midlet
     */
    public static void gotoURL(MIDlet mid) {

        // Any exception while building or showing the form is swallowed, so the previous screen
        // stays current.
        try {
            midlet = mid;

            display = Display.getDisplay(midlet);

            form = new Form("更多游戏推荐");

            form.append("点击\"确定\"浏览更多精品百宝箱游戏,点击\"退出\"直接退出");
            form.addCommand(cmdOK);
            form.addCommand(cmdCancel);
            // Every call to gotoURL reuses the same shared listener instance.
            form.setCommandListener(KUtils.getInstance());

            display.setCurrent(form);
        } catch (Exception e) {
        }

    }


    /**
     * 命令相应侦听器
     *
     * @param c 命令
     * @param d 显示类
     */
    public void commandAction(Command c, Displayable d) {

        // Commands are matched by reference against the static instances added in gotoURL.
        if (c == cmdOK) {
            //确定转到默认URL
            try {
                // A failed platform request is ignored and the form stays shown.
                midlet.platformRequest(defaultURL);
            } catch (Exception e) {
            }
        } else if (c == cmdCancel) {
            // Ends the MIDlet directly, without calling destroyApp first.
            midlet.notifyDestroyed();
        }
    }
}
