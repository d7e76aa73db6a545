package com.belteto.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The phone's screen. It starts NexoServer and NexoForegroundService, answers the server's
 * callbacks with dialogs, and browses other devices through their own NexoServer.
 */
public final class MainActivity extends Activity implements NexoServer.Callback {
    private static final int PICK_TREE = 1;

    /**
     * A device added by address and code. Its code is sent as X-Nexo-Code.
     */
    static final class Device {
        final String name;
        final String host;
        final int port;
        final String code;

        Device(String name, String host, int port, String code) {
            this.name = name;
            this.host = host;
            this.port = port;
            this.code = code;
        }
    }

    private final ExecutorService workers = Executors.newCachedThreadPool();
    private SharedPreferences preferences;
    private NexoServer server;
    int port;
    String code;
    private LinearLayout receivedList;
    private LinearLayout deviceList;
    private EditText addressField;
    private EditText deviceCodeField;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("nexo", MODE_PRIVATE);
        String deviceId = preferences.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", deviceId).apply();
        }
        StringBuilder fresh = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int index = 0; index < 6; index++) fresh.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(36)));
        code = fresh.toString();
        server = new NexoServer(this, deviceId, code, this);
        String address;
        try {
            port = server.start();
            address = "http://" + localAddress() + ":" + port + "/connect?code=" + code;
        } catch (IOException error) {
            address = "Сервер не запущен: " + error.getMessage();
        }
        startForegroundService(new Intent(this, NexoForegroundService.class));

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(32, 32, 32, 32);
        screen.addView(text(address));
        screen.addView(text("Код: " + code));
        Button pick = button("Папка для приёма");
        pick.setOnClickListener(view -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_TREE));
        screen.addView(pick);
        screen.addView(text("Получено:"));
        receivedList = panel();
        screen.addView(receivedList);
        addressField = new EditText(this);
        addressField.setHint("Адрес");
        screen.addView(addressField);
        deviceCodeField = new EditText(this);
        deviceCodeField.setHint("Код устройства");
        screen.addView(deviceCodeField);
        Button add = button("Добавить");
        add.setOnClickListener(view -> addDevice());
        screen.addView(add);
        message = text("");
        screen.addView(message);
        deviceList = panel();
        screen.addView(deviceList);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
    }

    @Override
    protected void onDestroy() {
        server.close();
        workers.shutdownNow();
        stopService(new Intent(this, NexoForegroundService.class));
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_TREE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri tree = data.getData();
        getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        preferences.edit().putString("tree", tree.toString()).apply();
        message.setText("Папка для приёма выбрана");
    }

    @Override
    public Uri sharedTree() {
        String tree = preferences.getString("tree", null);
        return tree == null ? null : Uri.parse(tree);
    }

    /**
     * Runs on a server thread, which waits up to a minute for the user's answer. No answer
     * declines the offer.
     */
    @Override
    public boolean approve(JSONObject device, JSONArray files, long totalSize) {
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle("Входящие файлы")
                .setMessage(device.optString("name") + " отправляет файлов: " + files.length() + ", " + Formatter.formatFileSize(this, totalSize))
                .setPositiveButton("Принять", (dialog, which) -> answer.complete(true))
                .setNegativeButton("Отклонить", (dialog, which) -> answer.complete(false))
                .setOnCancelListener(dialog -> answer.complete(false))
                .show());
        try {
            return answer.get(60, TimeUnit.SECONDS);
        } catch (Exception timedOut) {
            return false;
        }
    }

    @Override
    public void textReceived(JSONObject device, String text) {
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle("Текст от " + device.optString("name"))
                .setMessage(text)
                .setPositiveButton("Копировать", (dialog, which) -> getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Nexo", text)))
                .setNegativeButton("Закрыть", null)
                .show());
    }

    @Override
    public void received(String name, long size) {
        runOnUiThread(() -> receivedList.addView(text(name + " · " + Formatter.formatFileSize(this, size))));
    }

    private void addDevice() {
        String address = addressField.getText().toString().trim();
        String deviceCode = deviceCodeField.getText().toString().trim();
        int colon = address.lastIndexOf(':');
        if (colon <= 0 || deviceCode.isEmpty()) {
            message.setText("Введите адрес host:port и код устройства");
            return;
        }
        workers.execute(() -> {
            try {
                Device device = new Device(address, address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)), deviceCode);
                JSONObject hello = new JSONObject(request(device, "/api/hello"));
                Device named = new Device(hello.optString("name", address), device.host, device.port, deviceCode);
                runOnUiThread(() -> addDeviceRow(named));
            } catch (Exception error) {
                runOnUiThread(() -> message.setText("Устройство не добавлено: " + error.getMessage()));
            }
        });
    }

    private void addDeviceRow(Device device) {
        Dialog dialog = new Dialog(this, R.style.NexoDialog);
        LinearLayout browser = panel();
        TextView title = text(device.name);
        Button upButton = button("Вверх");
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        browser.addView(title);
        browser.addView(upButton);
        browser.addView(scroll);
        dialog.setContentView(browser);
        Button browse = button("Обзор");
        browse.setOnClickListener(new ShowDeviceBrowserClickListener(this, upButton, device, dialog, list, title));
        deviceList.addView(text(device.name + " · " + device.host + ":" + device.port));
        deviceList.addView(browse);
        message.setText("");
    }

    void handleShowDeviceBrowserClick(Button upButton, Device device, Dialog dialog, LinearLayout list, TextView title, View view) {
        dialog.show();
        loadDeviceFolder(device, dialog, list, title, upButton, "");
    }

    void handleLoadDeviceFolderClick(boolean goUp, Device device, Dialog dialog, LinearLayout list, TextView title, Button upButton, String path, String name, View view) {
        loadDeviceFolder(device, dialog, list, title, upButton, goUp ? path.substring(0, Math.max(0, path.lastIndexOf('/'))) : path);
    }

    private void loadDeviceFolder(Device device, Dialog dialog, LinearLayout list, TextView title, Button upButton, String path) {
        workers.execute(() -> {
            try {
                JSONArray items = new JSONObject(request(device, "/api/browse?path=" + URLEncoder.encode(path, "UTF-8"))).getJSONArray("items");
                runOnUiThread(() -> {
                    title.setText(device.name + ": /" + path);
                    list.removeAllViews();
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.optJSONObject(index);
                        String itemName = item.optString("name");
                        if (item.optBoolean("directory")) {
                            Button folder = button(itemName);
                            folder.setOnClickListener(new LoadDeviceFolderClickListener(this, false, device, dialog, list, title, upButton, item.optString("path"), itemName));
                            list.addView(folder);
                        } else {
                            list.addView(text(itemName + " · " + Formatter.formatFileSize(this, item.optLong("size"))));
                        }
                    }
                    upButton.setOnClickListener(new LoadDeviceFolderClickListener(this, true, device, dialog, list, title, upButton, path, path.substring(path.lastIndexOf('/') + 1)));
                    upButton.setEnabled(!path.isEmpty());
                });
            } catch (Exception error) {
                runOnUiThread(() -> title.setText("Ошибка: " + error.getMessage()));
            }
        });
    }

    /**
     * GETs a path of the device's NexoServer with its code and returns the body. Any status but
     * 200 throws, with the status and the body in the message.
     */
    private static String request(Device device, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + device.host + ":" + device.port + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("X-Nexo-Code", device.code);
        try {
            int status = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) >= 0) body.write(buffer, 0, count);
            }
            if (status != 200) throw new IOException("HTTP " + status + " " + body.toString("UTF-8"));
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The first site-local IPv4 address, the one other devices on the network reach.
     */
    private static String localAddress() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return "127.0.0.1";
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        return view;
    }

    private Button button(String label) {
        Button view = new Button(this);
        view.setText(label);
        view.setTextColor(Color.WHITE);
        view.setBackgroundResource(R.drawable.button_primary);
        return view;
    }

    private LinearLayout panel() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundResource(R.drawable.panel);
        return view;
    }
}
