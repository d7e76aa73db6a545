package com.belteto.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start of the app here, not a test: Robolectric hosts MainActivity in place of a phone, and
 * this launcher does the phone's part through standard input and output. After each step it prints
 * the texts on the screen: the activity, any open dialog and the posted notification. A line that is
 * the text of a shown button taps it, HINT=VALUE types VALUE into the field with that hint, and
 * "quit" ends it. When the app asks for a document tree, the next line is a folder of this machine,
 * handed back through FolderDocumentsProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class NexoLauncher {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(NexoLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The phone's disk: StatFs reports this machine's real space, in 4096-byte blocks.
        File disk = new File("/");
        ShadowStatFs.registerStats(disk, blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(NexoForegroundService.class, service).create().startCommand(0, 1);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) lines.add(line.trim());
            } catch (Exception ignored) {}
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        String shown = "";
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            if (pick != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(pick.intent.getAction())) {
                System.out.println("Папка на этом компьютере:");
                File folder = new File(lines.take()).getAbsoluteFile();
                if (folder.isDirectory()) shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.treeUri(folder)));
                else System.out.println("Нет такой папки: " + folder);
                continue;
            }
            String screen = String.join("\n", screen(activity));
            if (!screen.equals(shown)) System.out.println("------\n" + (shown = screen));
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            if (line == null || line.isEmpty()) continue;
            if (line.equals("quit")) break;
            if (!act(activity, line)) System.out.println("Нет такой кнопки или поля: " + line);
        }
        controller.pause().stop().destroy();
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /** Open dialogs come first, as they are on top. */
    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    static List<String> screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            texts.add("[уведомление] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (View root : roots(activity)) {
            texts.add("======");
            collect(root, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            texts.add(((EditText) view).getHint() + "=" + ((EditText) view).getText());
        } else if (view instanceof Button) {
            texts.add("[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (недоступна)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), texts);
    }

    static boolean act(Activity activity, String line) {
        for (View root : roots(activity)) {
            View view = find(root, line);
            if (view instanceof EditText) {
                ((EditText) view).setText(line.substring(line.indexOf('=') + 1));
                return true;
            }
            if (view != null) return view.performClick();
        }
        return false;
    }

    /** A shown, enabled button with the line as its text, or a field whose hint comes before '='. */
    private static View find(View view, String line) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText) {
            if (line.startsWith(((EditText) view).getHint() + "=")) return view;
        } else if (view instanceof Button && view.isEnabled() && line.equals(((Button) view).getText().toString())) {
            return view;
        }
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            View found = find(((ViewGroup) view).getChildAt(index), line);
            if (found != null) return found;
        }
        return null;
    }
}
