/*
 * Robolectric tests that run MainActivity against a mosquitto broker started afresh for each test.
 * A second MQTT client plays the device: it subscribes to everything under the test topic prefix
 * and queues what it receives as "subtopic payload" strings. Tests drive the activity's button or
 * publish as the device, then check the queue, the button state, the log or the latest toast.
 */
package com.epam.timer;

import static org.junit.Assert.*;

import android.util.StateSet;

import com.epam.timer.widget.CheckableImageView;

import java.net.ServerSocket;
import java.util.Scanner;
import java.util.concurrent.*;

import org.eclipse.paho.client.mqttv3.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String BROKER = "tcp://localhost:18830";
    private static final String TOPICS = "epam/timer/com.epam.test.gpio/";

    private final BlockingQueue<String> mReceived = new LinkedBlockingQueue<>();
    private final IMqttMessageListener mDeviceListener =
            (topic, message) -> mReceived.add(topic.substring(TOPICS.length()) + " " + message);
    private Process mBroker;
    private MqttClient mDevice;

    @Before
    public void startBrokerAndDevice() throws Exception {
        mBroker = new ProcessBuilder("mosquitto", "-p", "18830").start();
        // A horizon of 0 scans without limit, so setup blocks until the broker's stderr shows this
        // text.
        new Scanner(mBroker.getErrorStream()).findWithinHorizon("\\d running", 0); // it listens
        mDevice = new MqttClient(BROKER, "device", null);
        mDevice.connect();
        mDevice.subscribe(TOPICS + "#", mDeviceListener);
        // The property is set only after the device is subscribed, so no message from an activity
        // built later is missed.
        System.setProperty("broker", BROKER);
    }

    @After
    public void stopBroker() throws Exception {
        mBroker.destroy();
        mBroker.waitFor();
    }

    private MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Consumes the status request sent on launch, so later nextReceived calls see only what
        // the test itself causes.
        assertEquals("request_status ", nextReceived());
        return activity;
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Up to 100 tries 50 ms apart, about five seconds, draining the main looper each time so
        // callbacks posted to the main thread run; the final assert fails if the condition never
        // held.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    private String nextReceived() throws Exception {
        // Returns null after five seconds, so a missing message fails assertEquals instead of
        // hanging the test.
        return mReceived.poll(5, TimeUnit.SECONDS);
    }

    @Test(timeout = 20000)
    public void opensAndTogglesWithNoBroker() throws Exception {
        // Port 0 picks a free port; the socket accepts TCP connections but never speaks MQTT.
        ServerSocket silent = new ServerSocket(0); // no broker answers: start must not wait
        System.setProperty("broker", "tcp://localhost:" + silent.getLocalPort());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Callable<Boolean> failureLogged = () -> ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.startsWith("reason "));
        assertFalse(failureLogged.call());
        // Closing the socket makes the pending connection attempt fail, which should then produce
        // the logged reason.
        silent.close();
        CheckableImageView button = activity.findViewById(R.id.sendButton);
        idleUntil(failureLogged);
        assertFalse(activity.isConnected() || button.isChecked());
        button.performClick();
        // Even without a connection, a click still flips the button into the checked drawable
        // state.
        assertTrue(StateSet.stateSetMatches(new int[] {android.R.attr.state_checked}, button.getDrawableState()));
    }

    @Test
    public void connectsAndRequestsStatus() throws Exception {
        assertTrue(start().isConnected());
    }

    @Test
    public void tapsPublishRetainedValue() throws Exception {
        CheckableImageView button = start().findViewById(R.id.sendButton);
        button.performClick();
        assertEquals("set {message:1}", nextReceived());
        button.performClick();
        assertEquals("set {message:0}", nextReceived());
        // Subscribing again redelivers the retained message, and only the latest value, 0, comes
        // back.
        mDevice.subscribe(TOPICS + "#", mDeviceListener); // retained: sent again
        assertEquals("set {message:0}", nextReceived());
    }

    @Test
    public void statusSetsButton() throws Exception {
        CheckableImageView button = start().findViewById(R.id.sendButton);
        // An empty and a malformed payload come before the valid one; the test passes only if the
        // activity survives them and still applies the last.
        mDevice.publish(TOPICS + "status", new byte[0], 0, false);
        mDevice.publish(TOPICS + "status", "{".getBytes(), 0, false);
        mDevice.publish(TOPICS + "status", "{\"value\":true}".getBytes(), 0, false);
        idleUntil(button::isChecked);
    }

    @Test
    public void brokerGoneShowsToast() throws Exception {
        start();
        // Killing the broker mid-session is expected to end in a toast reading connectionLost.
        mBroker.destroy();
        idleUntil(() -> "connectionLost".equals(ShadowToast.getTextOfLatestToast()));
    }
}
