package com.belteto.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Each job of MainActivity and its NexoServer, reached on 127.0.0.1 as a peer would.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File downloads;

    @Before
    public void start() {
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @After
    public void stop() {
        controller.destroy();
    }

    @Test
    public void pairingPageAnswersOnlyItsCodeInAnyCase() throws Exception {
        assertTrue(send("GET", "/connect?code=" + activity.code.toLowerCase(), null).contains("Подключение подтверждено"));
        assertTrue(send("GET", "/connect?code=WRONG1", null).startsWith("403 "));
    }

    @Test
    public void helloAnswersThePhoneOnlyWithTheCode() throws Exception {
        JSONObject hello = json(api("GET", "/api/hello", null));
        assertEquals(Build.MODEL, hello.getString("name"));
        assertEquals("Android", hello.getString("platform"));
        assertTrue(hello.getJSONArray("capabilities").toString().contains("browse"));
        assertEquals(activity.getSharedPreferences("nexo", 0).getString("device_id", null), hello.getString("id"));
        assertTrue(send("GET", "/api/hello", null).startsWith("403 "));
        assertTrue(send("GET", "/api/hello", null, "X-Nexo-Code", "WRONG1").startsWith("403 "));
    }

    @Test
    public void offerAsksTheUserAndNeedsSpace() throws Exception {
        Future<String> offer = background(() -> api("POST", "/api/offer", "{\"device\":{\"name\":\"Mac\"},\"files\":[{\"size\":2048},{\"size\":1024}]}"));
        String message = shadowOf(answer(AlertDialog.BUTTON_POSITIVE)).getMessage().toString();
        assertTrue(message, message.contains("Mac") && message.contains("файлов: 2") && message.contains("3.07 kB"));
        JSONObject accepted = json(offer.get(10, TimeUnit.SECONDS));
        assertTrue(accepted.getBoolean("accepted"));
        assertFalse(accepted.getString("transferId").isEmpty());

        offer = background(() -> api("POST", "/api/offer", "{\"files\":[]}"));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(json(offer.get(10, TimeUnit.SECONDS)).getBoolean("accepted"));

        ShadowStatFs.registerStats("/", 100, 10, 10);
        assertTrue(api("POST", "/api/offer", "{\"files\":[{\"size\":1}]}").startsWith("507 "));
    }

    @Test
    public void uploadWritesIntoFoldersWithoutOverwriting() throws Exception {
        String transfer = acceptedTransfer();
        assertTrue(upload(transfer, "docs/a.txt", "hello").startsWith("200 "));
        assertTrue(upload(transfer, "docs/a.txt", "again").startsWith("200 "));
        assertEquals("hello", read(new File(downloads, "docs/a.txt")));
        assertEquals("again", read(new File(downloads, "docs/a (2).txt")));
        waitFor(() -> NexoLauncher.screen(activity).contains("a (2).txt · 5 B"));
        assertTrue(upload("unknown", "b.txt", "x").startsWith("404 "));
    }

    @Test
    public void brokenUploadResumesFromTheWrittenBytes() throws Exception {
        String transfer = acceptedTransfer();
        try (Socket socket = new Socket("127.0.0.1", activity.port)) {
            OutputStream output = socket.getOutputStream();
            output.write(("POST /api/upload HTTP/1.1\r\nX-Nexo-Code: " + activity.code + "\r\nX-Nexo-Transfer: " + transfer
                    + "\r\nX-Nexo-Name: big.bin\r\nX-Nexo-Total: 10\r\nContent-Length: 10\r\n\r\n0123").getBytes(StandardCharsets.UTF_8));
            socket.shutdownOutput();
            assertTrue(read(socket.getInputStream()).contains("connection interrupted"));
        }
        assertTrue(api("GET", "/api/upload-status?transfer=" + transfer + "&path=big.bin", null).contains("\"offset\":4"));
        assertTrue(api("POST", "/api/upload", "456789", "X-Nexo-Transfer", transfer,
                "X-Nexo-Name", "big.bin", "X-Nexo-Offset", "4", "X-Nexo-Total", "10").startsWith("200 "));
        assertEquals("0123456789", read(new File(downloads, "big.bin")));
    }

    @Test
    public void textIsShownAndCopiedUnlessTooLong() throws Exception {
        assertTrue(api("POST", "/api/text", "{\"device\":{\"name\":\"Mac\"},\"text\":\"привет\"}").startsWith("200 "));
        assertEquals("привет", shadowOf(answer(AlertDialog.BUTTON_POSITIVE)).getMessage().toString());
        assertEquals("привет", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        String tooLong = api("POST", "/api/text", new JSONObject().put("text", "x".repeat(1_000_001)).toString());
        assertTrue(tooLong, tooLong.startsWith("500 ") && tooLong.contains("text is too large"));
    }

    @Test
    public void browseListsTheReceiveFolderAndRefusesDotDot() throws Exception {
        new File(downloads, "docs").mkdirs();
        Files.writeString(new File(downloads, "a.txt").toPath(), "hello");
        JSONArray items = json(api("GET", "/api/browse?path=", null)).getJSONArray("items");
        assertEquals(2, items.length());
        assertTrue(items.toString().contains("\"path\":\"docs\",\"directory\":true"));
        String refused = api("GET", "/api/browse?path=docs/..", null);
        assertTrue(refused, refused.startsWith("500 ") && refused.contains("invalid path"));
    }

    @Test
    public void fileIsDownloadedWithItsName() throws Exception {
        Files.writeString(new File(downloads, "a b.txt").toPath(), "hello");
        HttpURLConnection connection = open("GET", "/api/file?path=a%20b.txt", "X-Nexo-Code", activity.code);
        assertEquals("a+b.txt", connection.getHeaderField("X-Nexo-Name"));
        assertEquals("hello", read(connection.getInputStream()));
    }

    @Test
    public void startShowsAddressAndCodeAndKeepsTheServiceUp() throws Exception {
        String screen = NexoLauncher.screen(activity).toString();
        assertTrue(screen, activity.code.matches("[A-Z0-9]{6}") && screen.contains(":" + activity.port + "/connect?code=" + activity.code));
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(NexoForegroundService.class.getName(), started.getComponent().getClassName());
        NexoForegroundService service = Robolectric.buildService(NexoForegroundService.class, started).create().get();
        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1001);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(json(api("GET", "/api/hello", null)).getString("id"),
                second.get().getSharedPreferences("nexo", 0).getString("device_id", null));
        assertNotEquals(activity.code, second.get().code);
        second.destroy();
    }

    @Test
    public void pickedFolderReceivesUploads() throws Exception {
        assertNull(activity.sharedTree());
        assertTrue(NexoLauncher.act(activity, "Папка для приёма"));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        File folder = temporary.newFolder();
        Uri tree = FolderDocumentsProvider.treeUri(folder);
        shadowOf(activity).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree, activity.sharedTree());
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        String transfer = acceptedTransfer();
        assertTrue(upload(transfer, "docs/a.txt", "hello").startsWith("200 "));
        assertEquals("hello", read(new File(folder, "docs/a.txt")));
        assertEquals(1, new File(folder, "docs").list().length);
    }

    @Test
    public void deviceIsAddedOnlyWithItsCode() throws Exception {
        addDevice("127.0.0.1:" + activity.port, "WRONG1");
        waitFor(() -> NexoLauncher.screen(activity).toString().contains("Устройство не добавлено: HTTP 403"));
        addDevice("", "");
        assertTrue(NexoLauncher.screen(activity).contains("Введите адрес host:port и код устройства"));
        assertFalse(NexoLauncher.screen(activity).contains("[Обзор]"));
        addDevice("127.0.0.1:" + activity.port, activity.code);
        waitFor(() -> NexoLauncher.screen(activity).contains(Build.MODEL + " · 127.0.0.1:" + activity.port));
        assertTrue(NexoLauncher.screen(activity).contains("[Обзор]"));
    }

    @Test
    public void deviceBrowserOpensFoldersAndGoesUp() throws Exception {
        new File(downloads, "docs/inner").mkdirs();
        Files.writeString(new File(downloads, "docs/a.txt").toPath(), "hello");
        Files.writeString(new File(downloads, "top.bin").toPath(), "12");
        addDevice("127.0.0.1:" + activity.port, activity.code);
        waitFor(() -> NexoLauncher.act(activity, "Обзор"));
        waitFor(() -> NexoLauncher.screen(activity).contains("top.bin · 2 B"));
        assertTrue(NexoLauncher.screen(activity).containsAll(List.of(Build.MODEL + ": /", "[Вверх] (недоступна)", "[docs]")));
        assertTrue(NexoLauncher.act(activity, "docs"));
        waitFor(() -> NexoLauncher.screen(activity).contains("a.txt · 5 B"));
        assertTrue(NexoLauncher.screen(activity).containsAll(List.of(Build.MODEL + ": /docs", "[Вверх]", "[inner]")));
        new File(downloads, "docs/inner").delete();
        assertTrue(NexoLauncher.act(activity, "inner"));
        waitFor(() -> NexoLauncher.screen(activity).toString().contains("Ошибка: HTTP 500"));
        assertTrue(NexoLauncher.act(activity, "Вверх"));
        waitFor(() -> NexoLauncher.screen(activity).containsAll(List.of("top.bin · 2 B", "[Вверх] (недоступна)")));
    }

    private void addDevice(String address, String code) {
        assertTrue(NexoLauncher.act(activity, "Адрес=" + address) && NexoLauncher.act(activity, "Код устройства=" + code));
        assertTrue(NexoLauncher.act(activity, "Добавить"));
    }

    private String acceptedTransfer() throws Exception {
        Future<String> offer = background(() -> api("POST", "/api/offer", "{\"files\":[]}"));
        answer(AlertDialog.BUTTON_POSITIVE);
        return json(offer.get(10, TimeUnit.SECONDS)).getString("transferId");
    }

    private String upload(String transfer, String relative, String body) throws Exception {
        return api("POST", "/api/upload", body, "X-Nexo-Transfer", transfer, "X-Nexo-Relative", relative);
    }

    private static <T> Future<T> background(Callable<T> call) {
        return Executors.newSingleThreadExecutor().submit(call);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the next alert, taps its button and returns it. */
    private static AlertDialog answer(int button) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private HttpURLConnection open(String method, String path, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + activity.port + path).openConnection();
        connection.setRequestMethod(method);
        for (int index = 0; index < headers.length; index += 2) connection.setRequestProperty(headers[index], headers[index + 1]);
        return connection;
    }

    /** Sends with the phone's code. */
    private String api(String method, String path, String body, String... headers) throws Exception {
        String[] all = Arrays.copyOf(headers, headers.length + 2);
        all[headers.length] = "X-Nexo-Code";
        all[headers.length + 1] = activity.code;
        return send(method, path, body, all);
    }

    /** Answers the status, a space and the body. */
    private String send(String method, String path, String body, String... headers) throws Exception {
        HttpURLConnection connection = open(method, path, headers);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        return status + " " + read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
    }

    private static JSONObject json(String response) throws Exception {
        assertTrue(response, response.startsWith("200 "));
        return new JSONObject(response.substring(4));
    }

    private static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    private static String read(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        input.transferTo(output);
        return output.toString(StandardCharsets.UTF_8);
    }
}
