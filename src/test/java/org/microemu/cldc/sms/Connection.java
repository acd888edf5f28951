package org.microemu.cldc.sms;

import java.util.Date;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test stand-in for MicroEmulator's "sms://" protocol, found before the emulator's own class on
 * the test class path. Like the emulator's it opens nothing, so every send fails, until a test
 * sets accept: then a connection opens and counts the messages "sent" through it.
 */
public class Connection implements MessageConnection, ClosedConnection, TextMessage {
   public static boolean accept;
   public static int sent;
   private String address, text;

   /**
    * null unless accept is set, so the caller's send fails as it does in the emulator.
    */
   public javax.microedition.io.Connection open(String name) { return accept && name.startsWith("sms://") ? this : null; }
   /**
    * sent counts messages created, not calls to send.
    */
   public Message newMessage(String type) { sent++; return this; }
   public Message newMessage(String type, String to) { return newMessage(type); }
   public int numberOfSegments(Message m) { return 1; }
   public Message receive() { return null; }
   /**
    * Sending does nothing; the message only has to go through without an error.
    */
   public void send(Message m) { }
   public void setMessageListener(javax.wireless.messaging.MessageListener l) { }
   public void close() { }
   public String getAddress() { return address; }
   public void setAddress(String a) { address = a; }
   public Date getTimestamp() { return null; }
   public String getPayloadText() { return text; }
   public void setPayloadText(String t) { text = t; }
}
