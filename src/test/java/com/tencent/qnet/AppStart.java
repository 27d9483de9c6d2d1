/*
 * Runs the app's first screen in a plain JVM and prints what it shows. main starts
 * reportserver.ReportServer, then runs Launch through JUnitCore, because Robolectric's Android
 * environment exists only inside its runner. Launch builds LoginActivity and prints its visible
 * view tree, then the latest alert dialog's title and view tree if that dialog is showing.
 */
package com.tencent.qnet;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.qnet.Component.LoginActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: Robolectric hosts the app as Android would. The report server
 * replacement starts first, then QNetApplication and LoginActivity as on a fresh install,
 * and what the screen shows is printed.
 */
public class AppStart {
    public static void main(String[] args) throws Exception {
        reportserver.ReportServer.start();
        // Failures are printed as traces rather than rethrown, so a failed launch still reaches
        // the exit below.
        for (Failure failure : JUnitCore.runClasses(Launch.class).getFailures()) {
            System.out.println(failure.getTrace());
        }
        // System.exit ends the JVM even if threads started by the server are still running.
        System.exit(0);
    }

    /**
     * Depth-first dump: a view that is not VISIBLE is skipped together with its subtree, and each
     * child level is indented two more spaces. Ids are printed only when positive, since
     * getResourceEntryName needs a real resource id.
     */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.findViewById(android.R.id.content), "");
            // The latest alert dialog may already be dismissed, hence the isShowing check.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog \"" + ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getTitle() + "\"");
                print(dialog.getWindow().getDecorView(), "");
            }
        }
    }
}
