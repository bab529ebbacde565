/*
 * Keeps a toggle button in step with a remote on/off state over MQTT, using the Paho client and
 * Gson. onCreate wires the button and starts a background thread that connects, subscribes to the
 * status topic and publishes a retained empty request for the current state. A click flips the
 * button and publishes its checked state to the set topic. Status messages arrive on the client's
 * thread and are applied on the UI thread. The client field is shared by these threads, so the
 * click handler and subscription helpers check isConnected first.
 */
package com.epam.timer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.epam.timer.widget.CheckableImageView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.text.DateFormat;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MainActivity extends AppCompatActivity implements MqttCallback {

    private static final String TAG = "MainActivity";
    private TextView mMessage;

    private final DateFormat mFormatter = DateFormat.getDateTimeInstance();
    private final Gson mGson = new Gson();
    private TextView mTime;
    private CheckableImageView mSendButton;


    /**
     * Volatile because initMqttClient assigns it on a background thread while the click handler
     * reads it on the UI thread.
     */
    private volatile MqttClient mMqttClient;

    private static final String STATUS_TOPIC = "epam/timer/com.epam.test.gpio/status";
    private static final String SET_VALUE_TOPIC = "epam/timer/com.epam.test.gpio/set";
    private static final String REQUEST_STATUS_TOPIC = "epam/timer/com.epam.test.gpio/request_status";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mMessage = findViewById(R.id.message);
        mTime = findViewById(R.id.time);

        mSendButton = findViewById(R.id.sendButton);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle happens before the connection check, so a click while disconnected
                // still flips the button locally without publishing anything.
                mSendButton.toggle();

                try {
                    if (!isConnected()) {
                        return;
                    }
                    // Built by hand, for example {message:1} when checked and {message:0} when
                    // not.
                    String message = "{message:" + (mSendButton.isChecked() ? 1 : 0) + "}";
                    Log.d(TAG, "publish message: " + message);
                    // Retained with QoS 0, so the broker keeps the last value for subscribers that
                    // connect later.
                    mMqttClient.publish(SET_VALUE_TOPIC, // topic
                            message.getBytes(), // message
                            0, // qos
                            true); // retained
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        });

        // Connecting blocks on network I/O, which Android does not allow on the main thread.
        new Thread(this::initMqttClient).start();
    }

    public void initMqttClient() {
        // The broker system property overrides the default URI.
        String broker = System.getProperty("broker", "tcp://iot.eclipse.org:1883");
        // The timestamp suffix gives each launch its own id, since a broker drops an existing
        // connection when another client connects with the same id.
        String clientId = "epam-android-client-" + System.currentTimeMillis();
        MemoryPersistence persistence = new MemoryPersistence();


        try {
            mMqttClient = new MqttClient(broker, clientId, persistence);
            // Set before connect so no message or loss event arrives without a handler.
            mMqttClient.setCallback(this);


            MqttConnectOptions connOpts = new MqttConnectOptions();
            // With a clean session the broker keeps no subscriptions between connections, so the
            // status topic is subscribed right after connecting.
            connOpts.setCleanSession(true);
            Log.i(TAG, "Connecting to broker: " + broker);
            mMqttClient.connect(connOpts);
            resubscribe();

            // ask for the current state
            mMqttClient.publish(REQUEST_STATUS_TOPIC, // topic
                    "".getBytes(), // message
                    0, // qos
                    true); // retained

        } catch (MqttException me) {
            Log.e(TAG, "reason " + me.getReasonCode());
            Log.e (TAG, "msg " + me.getMessage());
            Log.e (TAG, "loc " + me.getLocalizedMessage());
            Log.e (TAG, "cause " + me.getCause());
            Log.e (TAG, "excep " + me);
            me.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable throwable) {
        Log.d(TAG, "connectionLost");
        // Callbacks run on the client's thread, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "connectionLost", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void messageArrived(final String topic, final MqttMessage mqttMessage) throws Exception {
        Log.d(TAG, "messageArrived: " + new String(mqttMessage.getPayload()));

        // views may only be touched on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the status topic is handled; other topics fall through and are ignored.
                switch (topic) {
                    case STATUS_TOPIC:
                        String payload = new String(mqttMessage.getPayload());
                        try {
                            // A payload such as {"value":true} maps to StatusMessage; an empty
                            // payload gives null, hence the check below.
                            StatusMessage msgObj = mGson.fromJson(payload, StatusMessage.class);

                            if (msgObj != null) {
                                // Unlike a click, this path does not publish, so an incoming
                                // status is not sent back to the set topic.
                                mSendButton.setChecked(msgObj.value);
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }


    /**
     * Unsubscribing first keeps a repeated call from stacking subscriptions; both steps do nothing
     * while disconnected.
     */
    public void resubscribe() {
        try {
            unsubscribe();
            subscribe(STATUS_TOPIC);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private void subscribe(String topic) throws MqttException {
        if (isConnected()) {
            Log.i(TAG, "Subscribing to: " + topic);
            mMqttClient.subscribe(topic);
        }
    }

    private void unsubscribe() throws MqttException {
        if (isConnected()) {
            Log.i(TAG, "Unsubscribe from: " + STATUS_TOPIC);
            // Always drops the status topic, whatever topic subscribe was given.
            mMqttClient.unsubscribe(STATUS_TOPIC);
        }
    }

    public boolean isConnected() {
        // The null check covers the time before the background thread creates the client, or when
        // creating it threw.
        return mMqttClient != null && mMqttClient.isConnected();
    }

}
