/*
 * Implements a non-blocking TLS endpoint on top of SSLEngine, moving application bytes to and from
 * network records through IOBuffers, an OutputRecord, a HandshakeContext that parses inbound
 * packets, and a ProtocolState that holds outbound data and the outbound-closed flag. A connection
 * moves from STATE_NEW to STATE_INITIAL_HANDSHAKE to STATE_ESTABLISHED, goes back and forth with
 * STATE_RENEGOTIATING, and ends in STATE_CLOSED, usually through STATE_ERROR inside fatalAlert. A
 * HandshakeState (ServerHandshaker or ClientHandshake) is created on demand by beginHandshake,
 * wrap, unwrap or an inbound handshake record, and is dropped when it finishes or invalidates
 * itself. wrap and unwrap each hold their own lock, and state changes happen under the engine
 * monitor. setUseClientMode must be called before the first handshake step. Failures funnel into
 * fatalAlert, which sends an alert, invalidates sessions, releases keys and throws.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

/**
 * Each instance starts in server mode with null read and write ciphers and the null session, and
 * stays there until setUseClientMode and a first wrap, unwrap or beginHandshake start a handshake.
 */
public final class SSLEngineImpl extends SSLEngine {

   /**
    * Holds one of the STATE_ constants. Code compares it numerically: values below STATE_ERROR
    * mean the connection may still renegotiate, and sendAlertRecord sends nothing at STATE_CLOSED
    * or above.
    */
   private int connectionState;

   private static final int STATE_NEW = 0;

   /**
    * Entered from STATE_NEW when createHandshaker builds the first handshaker.
    */
   private static final int STATE_INITIAL_HANDSHAKE = 1;

   /**
    * Set when an inbound handshake record completes the handshake; also restored from
    * STATE_RENEGOTIATING when the handshaker invalidates itself.
    */
   private static final int STATE_ESTABLISHED = 2;

   /**
    * Entered from STATE_ESTABLISHED when createHandshaker builds a second or later handshaker.
    */
   private static final int STATE_RENEGOTIATING = 3;

   /**
    * fatalAlert sets this and then moves on to STATE_CLOSED before it throws; processInboundRecord
    * skips all work while it is set.
    */
   private static final int STATE_ERROR = 4;

   /**
    * Reached through resetOutbound, resetInbound or fatalAlert; the numbering skips 5, and the
    * code relies only on STATE_ERROR < STATE_CLOSED.
    */
   private static final int STATE_CLOSED = 6;

   /**
    * Set by resetInbound, by resetOutbound when nothing was ever started, and by fatalAlert; once
    * true, unwrap reports CLOSED and no more application data is delivered.
    */
   private boolean inboundDone = false;

   /**
    * ProtocolState whose pending outbound data makes resolveHandshakeStatus report NEED_WRAP, and
    * whose outbound-done flag backs isOutboundDone.
    */
   ProtocolState protocolState;

   /**
    * Configuration handed to each handshaker and used to pick the default protocol list at
    * construction.
    */
   private HandshakeParams sslContext;

   /**
    * Begins as SSLSessionImpl.NULL_SESSION and is replaced by the handshaker's session when a
    * handshake completes; its packet buffer size bounds the inbound records unwrap accepts.
    */
   private SSLSessionImpl session;

   /**
    * Non-null only while a handshake is in progress; processInboundRecord clears it on completion
    * or invalidation, and while it is set, resolveHandshakeStatus reports NEED_TASK or
    * NEED_UNWRAP.
    */
   HandshakeState handshaker;

   /**
    * Volatile so getHandshakeSession can read it without locking; set through setHandshakeSession,
    * cleared when the handshake completes, and invalidated by fatalAlert.
    */
   private volatile SSLSessionImpl handshakeSession;

   /**
    * Copied from the session when a handshake completes; cleared on every close and fatal path.
    */
   private SessionId sessionId;

   /**
    * Renegotiation flag that the setters below maintain; reset to false by resetOutbound,
    * resetInbound and fatalAlert.
    */
   private boolean secureRenegotiation;

   /**
    * Defensive copy stored by setLocalVerifyData; dropped on every close and fatal path, like
    * peerVerifyData and peerCertificateHash.
    */
   private byte[] localVerifyData;

   private byte[] peerVerifyData;

   private byte[] peerCertificateHash;

   static final byte MODE_NONE = 0;

   static final byte MODE_CLIENT = 1;

   static final byte MODE_SERVER = 2;

   /**
    * True from receipt of a change_cipher_spec record until the handshake ends or is invalidated;
    * a second change_cipher_spec while it is true is rejected as unexpected_message.
    */
   private boolean awaitingFinished;

   /**
    * True only for the one handshake record after change_cipher_spec; it is passed to
    * processRecord and then cleared, and application data arriving while it is set is a protocol
    * error.
    */
   private boolean expectFinished;

   /**
    * Set when the peer's warning-level close alert arrives outside the initial handshake;
    * closeInbound uses it to tell an orderly close from a premature one.
    */
   private boolean closeNotifyReceived;

   /**
    * First fatal exception recorded by fatalAlert; once it is set, later fatalAlert calls only
    * rethrow and skip the teardown.
    */
   private SSLException connectionException;

   /**
    * 0 for no client authentication, 1 for want, 2 for need. Each setter overwrites the other, so
    * setNeedClientAuth(false) also clears a prior want.
    */
   private byte clientAuthMode;

   /**
    * Copied into every new handshaker by createHandshaker, and into a not-yet-activated one by
    * setEnableSessionCreation.
    */
   private boolean enableSessionCreation = true;

   /**
    * Parses inbound packets and decrypts them; after decrypt, contentType, available and read
    * expose the current fragment.
    */
   HandshakeContext inputRecord;

   /**
    * Application-data record (content type 23) reused by every wrap; setProtocolVersion keeps its
    * version in step.
    */
   OutputRecord outputRecord;

   /**
    * Access control context of the thread that built the engine, exposed to other engine code
    * through getAccessContext.
    */
   private AccessControlContext accessContext;

   /**
    * Enabled suites; createHandshaker and setEnabledCipherSuites derive each handshaker's active
    * list from it.
    */
   private CipherSuiteList cipherSuites;

   /**
    * Only set by setSSLParameters from ExtendedSSLParameters; pushed into a handshaker that has
    * not started yet.
    */
   private String endpointIdAlgorithm = null;

   private AlgorithmConstraints algorithmConstraints = null;

   /**
    * performHandshakeStep refuses to leave STATE_NEW until setUseClientMode has been called at
    * least once.
    */
   private boolean clientModeSet = false;

   /**
    * Starts true; setUseClientMode stores its negation.
    */
   private boolean serverMode;

   /**
    * Enabled protocols; the default list depends on the mode, and setUseClientMode swaps it only
    * while it is still the default.
    */
   private EngineConfig protocolList;

   /**
    * Passed to each handshaker and pinned at activation during renegotiation; updated through
    * setProtocolVersion.
    */
   private ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT_CLIENT;

   /**
    * CipherBox.NULL until the first key change; checkRenegotiation ignores a NULL MAC, so no
    * renegotiation or exhaustion check happens before keys exist.
    */
   private CipherBox readMac;

   private CipherBox writeMac;

   /**
    * Replaced by switchReadCipher; the previous cipher is closed once its replacement is
    * installed.
    */
   private RecordCipher readCipher;

   private RecordCipher writeCipher;

   /**
    * One lock per direction lets one wrap and one unwrap run at the same time while serializing
    * calls within each direction; shared state is guarded separately by the engine monitor.
    */
   private Object wrapLock;

   private Object unwrapLock;

   /**
    * Held around processOutboundRecord during wrap; package-visible so other engine code can share
    * it.
    */
   Object flightLock;

   /**
    * Null when debugging is off; every trace checks it and then Debug.isOn before printing.
    */
   private static final Debug debug;

   /**
    * Reset to true by each write-key change and cleared once a wrap consumes application bytes;
    * isRenegotiationAllowed returns false while it is true.
    */
   private boolean initialFlight = true;

   /**
    * Chosen during static initialization; when true, a client's initial handshake offers
    * cipherSuites.forCompatibility() instead of the full enabled list.
    */
   static boolean jdkCompatMode;

   private static final boolean assertionsDisabled;

   /**
    * Table of 54 decoded strings indexed by number for debug names and messages; filled completely
    * before any other static field is assigned.
    */
   private static final String[] STRINGS;

   // Builds the string table, then reads the compatibility system property.
   static {
      // Slots 0 through 53 are filled one per pass of the loop below.
      String[] strings = new String[54];
      String[] target = strings;
      int index = 0;
      // pending is decoded at the top of each pass; state starts at -1 so the first pass takes the
      // default branch and fills slot 0.
      String pending = "";
      int state = -1;

      while (true) {
         String decoded = decodeString(decodeChars(pending));
         // The default branch fills slot 0, and case k fills slot k+1 and selects the next slot.
         // Case 52 stores slot 53 and then runs the rest of class initialization, so the table is
         // complete before it is published.
         switch (state) {
            case 0:
               target[index] = decoded;
               target = strings;
               index = 2;
               pending = "";
               state = 1;
               continue;
            case 1:
               target[index] = decoded;
               target = strings;
               index = 3;
               pending = "";
               state = 2;
               continue;
            case 2:
               target[index] = decoded;
               target = strings;
               index = 4;
               pending = "";
               state = 3;
               continue;
            case 3:
               target[index] = decoded;
               target = strings;
               index = 5;
               pending = "";
               state = 4;
               continue;
            case 4:
               target[index] = decoded;
               target = strings;
               index = 6;
               pending = "";
               state = 5;
               continue;
            case 5:
               target[index] = decoded;
               target = strings;
               index = 7;
               pending = "";
               state = 6;
               continue;
            case 6:
               target[index] = decoded;
               target = strings;
               index = 8;
               pending = "";
               state = 7;
               continue;
            case 7:
               target[index] = decoded;
               target = strings;
               index = 9;
               pending = "";
               state = 8;
               continue;
            case 8:
               target[index] = decoded;
               target = strings;
               index = 10;
               pending = "";
               state = 9;
               continue;
            case 9:
               target[index] = decoded;
               target = strings;
               index = 11;
               pending = "";
               state = 10;
               continue;
            case 10:
               target[index] = decoded;
               target = strings;
               index = 12;
               pending = "";
               state = 11;
               continue;
            case 11:
               target[index] = decoded;
               target = strings;
               index = 13;
               pending = "";
               state = 12;
               continue;
            case 12:
               target[index] = decoded;
               target = strings;
               index = 14;
               pending = "";
               state = 13;
               continue;
            case 13:
               target[index] = decoded;
               target = strings;
               index = 15;
               pending = "";
               state = 14;
               continue;
            case 14:
               target[index] = decoded;
               target = strings;
               index = 16;
               pending = "";
               state = 15;
               continue;
            case 15:
               target[index] = decoded;
               target = strings;
               index = 17;
               pending = "";
               state = 16;
               continue;
            case 16:
               target[index] = decoded;
               target = strings;
               index = 18;
               pending = "";
               state = 17;
               continue;
            case 17:
               target[index] = decoded;
               target = strings;
               index = 19;
               pending = "";
               state = 18;
               continue;
            case 18:
               target[index] = decoded;
               target = strings;
               index = 20;
               pending = "";
               state = 19;
               continue;
            case 19:
               target[index] = decoded;
               target = strings;
               index = 21;
               pending = "";
               state = 20;
               continue;
            case 20:
               target[index] = decoded;
               target = strings;
               index = 22;
               pending = "";
               state = 21;
               continue;
            case 21:
               target[index] = decoded;
               target = strings;
               index = 23;
               pending = "";
               state = 22;
               continue;
            case 22:
               target[index] = decoded;
               target = strings;
               index = 24;
               pending = "";
               state = 23;
               continue;
            case 23:
               target[index] = decoded;
               target = strings;
               index = 25;
               pending = "";
               state = 24;
               continue;
            case 24:
               target[index] = decoded;
               target = strings;
               index = 26;
               pending = "";
               state = 25;
               continue;
            case 25:
               target[index] = decoded;
               target = strings;
               index = 27;
               pending = "";
               state = 26;
               continue;
            case 26:
               target[index] = decoded;
               target = strings;
               index = 28;
               pending = "";
               state = 27;
               continue;
            case 27:
               target[index] = decoded;
               target = strings;
               index = 29;
               pending = "";
               state = 28;
               continue;
            case 28:
               target[index] = decoded;
               target = strings;
               index = 30;
               pending = "";
               state = 29;
               continue;
            case 29:
               target[index] = decoded;
               target = strings;
               index = 31;
               pending = "";
               state = 30;
               continue;
            case 30:
               target[index] = decoded;
               target = strings;
               index = 32;
               pending = "";
               state = 31;
               continue;
            case 31:
               target[index] = decoded;
               target = strings;
               index = 33;
               pending = "";
               state = 32;
               continue;
            case 32:
               target[index] = decoded;
               target = strings;
               index = 34;
               pending = "";
               state = 33;
               continue;
            case 33:
               target[index] = decoded;
               target = strings;
               index = 35;
               pending = "";
               state = 34;
               continue;
            case 34:
               target[index] = decoded;
               target = strings;
               index = 36;
               pending = "";
               state = 35;
               continue;
            case 35:
               target[index] = decoded;
               target = strings;
               index = 37;
               pending = "";
               state = 36;
               continue;
            case 36:
               target[index] = decoded;
               target = strings;
               index = 38;
               pending = "";
               state = 37;
               continue;
            case 37:
               target[index] = decoded;
               target = strings;
               index = 39;
               pending = "";
               state = 38;
               continue;
            case 38:
               target[index] = decoded;
               target = strings;
               index = 40;
               pending = "";
               state = 39;
               continue;
            case 39:
               target[index] = decoded;
               target = strings;
               index = 41;
               pending = "";
               state = 40;
               continue;
            case 40:
               target[index] = decoded;
               target = strings;
               index = 42;
               pending = "";
               state = 41;
               continue;
            case 41:
               target[index] = decoded;
               target = strings;
               index = 43;
               pending = "";
               state = 42;
               continue;
            case 42:
               target[index] = decoded;
               target = strings;
               index = 44;
               pending = "";
               state = 43;
               continue;
            case 43:
               target[index] = decoded;
               target = strings;
               index = 45;
               pending = "";
               state = 44;
               continue;
            case 44:
               target[index] = decoded;
               target = strings;
               index = 46;
               pending = "";
               state = 45;
               continue;
            case 45:
               target[index] = decoded;
               target = strings;
               index = 47;
               pending = "";
               state = 46;
               continue;
            case 46:
               target[index] = decoded;
               target = strings;
               index = 48;
               pending = "";
               state = 47;
               continue;
            case 47:
               target[index] = decoded;
               target = strings;
               index = 49;
               pending = "";
               state = 48;
               continue;
            case 48:
               target[index] = decoded;
               target = strings;
               index = 50;
               pending = "";
               state = 49;
               continue;
            case 49:
               target[index] = decoded;
               target = strings;
               index = 51;
               pending = "";
               state = 50;
               continue;
            case 50:
               target[index] = decoded;
               target = strings;
               index = 52;
               pending = "";
               state = 51;
               continue;
            case 51:
               target[index] = decoded;
               target = strings;
               index = 53;
               pending = "";
               state = 52;
               continue;
            case 52:
               target[index] = decoded;
               // STRINGS and the other static finals are assigned only here, after every slot has
               // been filled, so later readers never see a partial table.
               STRINGS = strings;
               assertionsDisabled = !SSLEngineImpl.class.desiredAssertionStatus();
               debug = Debug.getInstance(STRINGS[2]);
               // Optional trace whose message depends on ProtocolOptions.allowRenegotiation; both
               // switch arms print, and choice only selects which arm prints.
               if (debug != null && Debug.isOn(STRINGS[20])) {
                  int choice;
                  String text;
                  PrintStream out;
                  if (ProtocolOptions.allowRenegotiation) {
                     out = System.out;
                     text = "";
                     choice = -1;
                  } else {
                     out = System.out;
                     text = "";
                     choice = 0;
                  }

                  String message = decodeString(decodeChars(text));
                  switch (choice) {
                     case 0:
                        out.println(message);
                        break;
                     default:
                        out.println(message);
                        break;
                  }
               }

               // Reads the compatibility property inside doPrivileged so the read is checked
               // against this code's permissions rather than those of callers on the stack.
               String compatProperty = (String)AccessController.doPrivileged(new PrivilegedAction() {
                  // Property name decoded once when the anonymous class is initialized.
                  private static final String propertyName;

                  static {
                     char[] chars = "".toCharArray();
                     int length = chars.length;
                     int index = 0;
                     int limit = length;
                     char[] working = chars;
                     int mode;
                     if (length == 1) {
                        mode = 0;
                     } else {
                        mode = 1;
                     }

                     // Same alternating loop as decodeString, with its own per-position key: mode
                     // 0 XORs the single char at index, and mode 1 ends once index reaches the
                     // length. A zero-length name ends at the first check.
                     while (true) {
                        if (mode == 0) {
                           char[] buffer = working;
                           int pos = index;

                           while (true) {
                              char ch = buffer[pos];
                              int key;
                              switch (index % 5) {
                                 case 0:
                                    key = 6;
                                    break;
                                 case 1:
                                    key = 90;
                                    break;
                                 case 2:
                                    key = 108;
                                    break;
                                 case 3:
                                    key = 37;
                                    break;
                                 default:
                                    key = 117;
                              }

                              buffer[pos] = (char)(ch ^ key);
                              index++;
                              // Non-zero for any non-empty input, so the inner loop handles
                              // exactly one char per pass.
                              if ((limit = limit) != 0) {
                                 break;
                              }

                              buffer = working;
                              pos = limit;
                           }

                           mode = 1;
                        } else {
                           if ((limit = limit) <= index) {
                              String result = new String(working).intern();
                              int spare = limit;
                              propertyName = result;
                              break;
                           }

                           mode = 0;
                        }
                     }
                  }

                  @Override
                  public Object run() {
                     // An empty name yields null without calling System.getProperty, which rejects
                     // an empty key.
                     return propertyName.isEmpty() ? null : System.getProperty(propertyName);
                  }
               });
               // An unset property, or an empty name, turns compatibility mode on; otherwise it is
               // off only when the value matches the decoded constant, ignoring case.
               if (compatProperty != null) {
                  jdkCompatMode = !compatProperty.equalsIgnoreCase(decodeString(decodeChars("")));
               } else {
                  jdkCompatMode = true;
               }

               // Optional trace that reports which compatibility mode was chosen.
               if (debug != null && Debug.isOn(STRINGS[20])) {
                  int choice;
                  String text;
                  PrintStream out;
                  if (jdkCompatMode) {
                     out = System.out;
                     text = "";
                     choice = -1;
                  } else {
                     out = System.out;
                     text = "";
                     choice = 0;
                  }

                  String message = decodeString(decodeChars(text));
                  switch (choice) {
                     case 0:
                        out.println(message);
                        break;
                     default:
                        out.println(message);
                        break;
                  }
               }

               // Leaves the switch; the break right after it ends the loop, which is the only
               // exit.
               break;
            default:
               target[index] = decoded;
               target = strings;
               index = 1;
               pending = "";
               state = 0;
               continue;
         }
         break;
      }
   }

   /**
    * Builds an engine with no peer information; all setup happens in initialize.
    */
   SSLEngineImpl(HandshakeParams handshakeParams) {
      this.initialize(handshakeParams);
   }

   /**
    * Passes peer host and port to SSLEngine so getPeerHost and getPeerPort, used by toString,
    * report them.
    */
   SSLEngineImpl(HandshakeParams handshakeParams, String peerHost, int peerPort) {
      super(peerHost, peerPort);
      this.initialize(handshakeParams);
   }

   /**
    * Order matters: sslContext must be stored before the default protocol list is read from it,
    * and serverMode must be set before !serverMode selects which default list to read.
    */
   private void initialize(HandshakeParams handshakeParams) {
      if (debug != null && Debug.isOn(STRINGS[2])) {
         System.out.println(STRINGS[28]);
      }

      this.sslContext = handshakeParams;
      this.session = SSLSessionImpl.NULL_SESSION;
      this.handshakeSession = null;
      this.serverMode = true;
      this.connectionState = STATE_NEW;
      this.awaitingFinished = false;
      this.readCipher = RecordCipher.NULL_CIPHER;
      this.readMac = CipherBox.NULL;
      this.writeCipher = RecordCipher.NULL_CIPHER;
      this.writeMac = CipherBox.NULL;
      this.cipherSuites = CipherSuiteList.getDefault();
      // !serverMode is false here, so the server default list is used; setUseClientMode replaces
      // it if the mode changes while the list is still the default.
      this.protocolList = new EngineConfig(this.sslContext.getDefaultProtocolList(!this.serverMode));
      this.wrapLock = new Object();
      this.unwrapLock = new Object();
      this.flightLock = new Object();
      this.accessContext = AccessController.getContext();
      // Records refer back to this engine, so they are built only after the ciphers and locks
      // above exist.
      this.outputRecord = new OutputRecord((byte)23, this);
      this.inputRecord = new HandshakeContext(this);
      this.inputRecord.init();
      this.protocolState = new ProtocolState();
   }

   /**
    * Creates a handshaker only from STATE_NEW (initial handshake) or STATE_ESTABLISHED
    * (renegotiation). In either handshake state it keeps the existing one, which makes repeated
    * calls per inbound handshake record harmless; any other state throws IllegalStateException.
    */
   private void createHandshaker() {
      switch (this.connectionState) {
         case STATE_NEW:
         case STATE_ESTABLISHED:
            if (this.connectionState == STATE_NEW) {
               this.connectionState = STATE_INITIAL_HANDSHAKE;
            } else {
               this.connectionState = STATE_RENEGOTIATING;
            }

            boolean renegotiation = false;
            if (this.connectionState == STATE_RENEGOTIATING) {
               renegotiation = true;
               if (debug != null && Debug.isOn(STRINGS[2])) {
                  System.out.println(currentThreadName() + STRINGS[3]);
               }
            }

            if (this.serverMode) {
               this.handshaker = new ServerHandshaker(this, this.sslContext, this.protocolList, this.clientAuthMode, this.protocolVersion, this.connectionState == STATE_INITIAL_HANDSHAKE, renegotiation);
            } else {
               this.handshaker = new ClientHandshake(this, this.sslContext, this.protocolList, this.protocolVersion, this.connectionState == STATE_INITIAL_HANDSHAKE, renegotiation);
            }

            // Suite selection: a client's initial handshake in compatibility mode gets
            // forCompatibility(); a renegotiation whose list contains RENEGOTIATION_SUITE gets
            // forRenegotiation(); every other case gets the full list. For example, a server
            // renegotiating without that suite enabled falls to the last branch.
            if (!this.serverMode && jdkCompatMode && !renegotiation) {
               this.handshaker.activeCipherSuites = this.cipherSuites.forCompatibility();
            } else if (renegotiation && this.cipherSuites.contains(CipherSuite.RENEGOTIATION_SUITE)) {
               this.handshaker.activeCipherSuites = this.cipherSuites.forRenegotiation();
            } else {
               this.handshaker.setEnabledCipherSuites(this.cipherSuites);
            }

            this.handshaker.setEnableSessionCreation(this.enableSessionCreation);
            break;
         case STATE_INITIAL_HANDSHAKE:
         case STATE_RENEGOTIATING:
            break;
         default:
            throw new IllegalStateException(STRINGS[1]);
      }

   }

   /**
    * Derives status by precedence: an explicit non-null status wins, then pending outbound data
    * gives NEED_WRAP, then an active handshaker gives NEED_TASK if a task is outstanding and
    * NEED_UNWRAP otherwise. A closed connection whose inbound side is still open gives NEED_UNWRAP
    * so the caller keeps reading; everything else is NOT_HANDSHAKING.
    */
   private SSLEngineResult.HandshakeStatus resolveHandshakeStatus(SSLEngineResult.HandshakeStatus status) {
      if (status != null) {
         return status;
      } else {
         synchronized (this) {
            if (this.protocolState.hasOutboundData()) {
               return SSLEngineResult.HandshakeStatus.NEED_WRAP;
            } else {
               if (this.handshaker != null) {
                  if (this.handshaker.taskOutstanding()) {
                     return SSLEngineResult.HandshakeStatus.NEED_TASK;
                  }

                  return SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
               }

               if (this.connectionState == STATE_CLOSED && !this.isInboundDone()) {
                  return SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
               } else {
                  return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
               }
            }
         }
      }
   }

   /**
    * Lets the current handshaker throw through checkThrown before any record is processed; called
    * at the start of every wrap and unwrap, and a no-op when no handshake is active.
    */
   private synchronized void flushHandshakeData() throws SSLException {
      if (this.handshaker != null) {
         this.handshaker.checkThrown();
      }

   }

   /**
    * Synchronized so a read from the record path sees transitions made under the engine monitor.
    */
   private synchronized int getConnectionState() {
      return this.connectionState;
   }

   private synchronized void setConnectionState(int state) {
      this.connectionState = state;
   }

   AccessControlContext getAccessContext() {
      return this.accessContext;
   }

   @Override
   public SSLEngineResult.HandshakeStatus getHandshakeStatus() {
      return this.resolveHandshakeStatus(null);
   }

   /**
    * Legal only during a handshake; otherwise it is a protocol error. A GeneralSecurityException
    * from the handshaker becomes an SSLException that keeps it as cause, and the old cipher and
    * MAC are released only after both replacements are installed.
    */
   private void switchReadCipher() throws SSLException {
      if (this.connectionState != STATE_INITIAL_HANDSHAKE && this.connectionState != STATE_RENEGOTIATING) {
         throw new SSLProtocolException(STRINGS[24]);
      } else {
         RecordCipher oldCipher = this.readCipher;
         CipherBox oldMac = this.readMac;

         try {
            this.readCipher = this.handshaker.newReadRecordCipher();
            this.readMac = this.handshaker.newReadCipherBox();
         } catch (GeneralSecurityException e) {
            throw (SSLException)(new SSLException(STRINGS[25])).initCause(e);
         }

         oldCipher.close();
         oldMac.dispose();
      }
   }

   /**
    * Same key switch for the outbound side; also sets initialFlight so renegotiation stays
    * disallowed until application data has been written under the new keys.
    */
   void switchWriteCipher() throws SSLException {
      if (this.connectionState != STATE_INITIAL_HANDSHAKE && this.connectionState != STATE_RENEGOTIATING) {
         throw new SSLProtocolException(STRINGS[24]);
      } else {
         RecordCipher oldCipher = this.writeCipher;
         CipherBox oldMac = this.writeMac;

         try {
            this.writeCipher = this.handshaker.newWriteRecordCipher();
            this.writeMac = this.handshaker.newWriteCipherBox();
         } catch (GeneralSecurityException e) {
            throw (SSLException)(new SSLException(STRINGS[25])).initCause(e);
         }

         oldCipher.close();
         oldMac.dispose();
         this.initialFlight = true;
      }
   }

   /**
    * Updates the version used by future handshakers and stamps it on the shared application-data
    * record.
    */
   synchronized void setProtocolVersion(ProtocolVersion version) {
      this.protocolVersion = version;
      this.outputRecord.setVersion(version);
   }

   /**
    * Drives the handshake forward. STATE_NEW needs clientModeSet, creates the handshaker and falls
    * through; STATE_ESTABLISHED creates a renegotiation handshaker, which moves the state to
    * STATE_RENEGOTIATING; STATE_RENEGOTIATING returns at once; STATE_ERROR and STATE_CLOSED throw
    * SSLException.
    */
   private synchronized void performHandshakeStep() throws IOException {
      switch (this.connectionState) {
         case STATE_NEW:
            if (!this.clientModeSet) {
               throw new IllegalStateException(STRINGS[26]);
            }

            this.createHandshaker();
         case STATE_INITIAL_HANDSHAKE:
            break;
         case STATE_ESTABLISHED:
            this.createHandshaker();
            break;
         case STATE_RENEGOTIATING:
            return;
         default:
            throw new SSLException(STRINGS[27]);
      }

      // Activation happens once. Renegotiation pins the current protocolVersion, while the initial
      // handshake passes null. A client always kickstarts; a server kickstarts only outside the
      // initial handshake and flushes that output immediately, and on the initial handshake it
      // waits for the peer.
      if (!this.handshaker.isActivated()) {
         if (this.connectionState == STATE_RENEGOTIATING) {
            this.handshaker.activate(this.protocolVersion);
         } else {
            this.handshaker.activate(null);
         }

         if (this.handshaker instanceof ClientHandshake) {
            this.handshaker.kickstart();
         } else if (this.connectionState != STATE_INITIAL_HANDSHAKE) {
            this.handshaker.kickstart();
            this.handshaker.output.flush();
         }
      }

   }

   @Override
   public void beginHandshake() throws SSLException {
      try {
         this.performHandshakeStep();
      } catch (Exception e) {
         this.fatalAlert((byte)40, STRINGS[4], e);
      }

   }

   @Override
   public SSLEngineResult unwrap(ByteBuffer buffer, ByteBuffer[] buffers, int offset, int length) throws SSLException {
      IOBuffers io = new IOBuffers(buffer, buffers, offset, length);

      SSLEngineResult result;
      try {
         synchronized (this.unwrapLock) {
            result = this.unwrapRecords(io);
         }
      } catch (Exception e) {
         this.fatalAlert((byte)80, STRINGS[0], e);
         return null;
      } finally {
         io.release();
      }

      return result;
   }

   /**
    * Order of checks: stored handshake failures first, then CLOSED once inbound is done. Before
    * the handshake is established it drives a step, and if data must be sent first it returns OK
    * with nothing consumed; an outstanding task also returns OK without touching the buffers.
    */
   private SSLEngineResult unwrapRecords(IOBuffers io) throws IOException {
      SSLEngineResult.HandshakeStatus status = null;
      this.flushHandshakeData();
      if (this.isInboundDone()) {
         return new SSLEngineResult(SSLEngineResult.Status.CLOSED, this.resolveHandshakeStatus(null), 0, 0);
      } else {
         synchronized (this) {
            if (this.connectionState == STATE_INITIAL_HANDSHAKE || this.connectionState == STATE_NEW) {
               this.performHandshakeStep();
               status = this.resolveHandshakeStatus(null);
               if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                  return new SSLEngineResult(SSLEngineResult.Status.OK, status, 0, 0);
               }
            }
         }

         if (status == null) {
            status = this.resolveHandshakeStatus(null);
         }

         if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
            return new SSLEngineResult(SSLEngineResult.Status.OK, status, 0, 0);
         } else {
            // Gives the full length of the next packet, or -1 when it cannot be known yet. For -1
            // every check below is false except the last one, which yields BUFFER_UNDERFLOW.
            int recordLength = this.inputRecord.bytesInCompletePacket(io.netData);
            // A packet larger than the session's packet buffer size makes the session grow its
            // buffer sizes, unless it exceeds 33305 bytes, which is rejected with the length in
            // the message.
            if (recordLength > this.session.getPacketBufferSize()) {
               if (recordLength > 33305) {
                  throw new SSLProtocolException(STRINGS[48] + recordLength);
               }

               this.session.expandBufferSizes();
            }

            // The packet length minus 5 must fit in the application space: a 1029-byte packet
            // needs at least 1024 free bytes, otherwise BUFFER_OVERFLOW is returned and nothing is
            // consumed.
            if (recordLength - 5 > io.appRemaining()) {
               return new SSLEngineResult(SSLEngineResult.Status.BUFFER_OVERFLOW, status, 0, 0);
            } else {
               // Only a fully buffered packet is processed; a partial one leaves the source
               // untouched and reports BUFFER_UNDERFLOW.
               if (recordLength != -1 && io.netData.remaining() >= recordLength) {
                  SSLEngineResult.HandshakeStatus recordStatus;
                  try {
                     // SSLExceptions pass through unchanged, and other IOExceptions are wrapped
                     // with their cause; unwrap then turns either into fatal alert 80.
                     recordStatus = this.processInboundRecord(io);
                  } catch (SSLException e) {
                     throw e;
                  } catch (IOException e) {
                     SSLException wrapped = new SSLException(STRINGS[47]);
                     wrapped.initCause(e);
                     throw wrapped;
                  }

                  SSLEngineResult.Status resultStatus;
                  if (this.isInboundDone()) {
                     resultStatus = SSLEngineResult.Status.CLOSED;
                  } else {
                     resultStatus = SSLEngineResult.Status.OK;
                  }

                  // Consumed and produced byte counts come from the buffer position changes
                  // IOBuffers tracked, and status is the record's own status if it set one.
                  return new SSLEngineResult(resultStatus, this.resolveHandshakeStatus(recordStatus), io.netDataDelta(), io.appDataDelta());
               } else {
                  return new SSLEngineResult(SSLEngineResult.Status.BUFFER_UNDERFLOW, status, 0, 0);
               }
            }
         }
      }
   }

   /**
    * Processes one complete packet. In STATE_ERROR it does nothing and returns null, so the caller
    * derives the status. Because fatalAlert always throws, packet and fragment are non-null once
    * the two try blocks are passed.
    */
   private SSLEngineResult.HandshakeStatus processInboundRecord(IOBuffers io) throws IOException {
      SSLEngineResult.HandshakeStatus status = null;
      ByteBuffer packet = null;
      ByteBuffer fragment = null;
      if (this.getConnectionState() != STATE_ERROR) {
         try {
            packet = this.inputRecord.readPacket(io.netData);
         } catch (IOException e) {
            // A malformed packet is fatal with unexpected_message (10).
            this.fatalAlertWithCause((byte)10, e);
         }

         try {
            fragment = this.inputRecord.decrypt(this.readMac, this.readCipher, packet);
         } catch (BadPaddingException e) {
            // A decryption failure is reported as handshake_failure (40) for a handshake record
            // and as bad_record_mac (20) for any other type.
            this.fatalAlert(this.inputRecord.contentType() == 22 ? (byte)40 : (byte)20, e.getMessage(), e);
         }

         synchronized (this) {
            // Dispatch on TLS content type: 20 change_cipher_spec, 21 alert, 22 handshake, 23
            // application data. It runs under the engine monitor because handshake state changes
            // here.
            switch (this.inputRecord.contentType()) {
               case 20:
                  // change_cipher_spec is accepted only during a handshake, when the handshaker
                  // expects it and none is already pending, and its body must be exactly the
                  // single byte 1; anything else is unexpected_message, and the message includes
                  // the connection and handshaker states.
                  if ((this.connectionState == STATE_INITIAL_HANDSHAKE || this.connectionState == STATE_RENEGOTIATING) && this.handshaker.expectingChangeCipherSpec() && !this.awaitingFinished) {
                     if (this.inputRecord.available() != 1 || this.inputRecord.read() != 1) {
                        this.fatalAlertWithMessage((byte)10, STRINGS[38]);
                     }
                  } else {
                     this.fatalAlertWithMessage((byte)10, STRINGS[33] + this.connectionState + STRINGS[36] + (this.handshaker == null ? -1 : this.handshaker.state));
                  }

                  // After a valid change_cipher_spec the new read keys take effect, and the next
                  // handshake record is flagged as the Finished message.
                  this.awaitingFinished = true;
                  this.switchReadCipher();
                  this.expectFinished = true;
                  break;
               case 21:
                  this.processAlert();
                  break;
               case 22:
                  // A handshake record in STATE_ESTABLISHED starts a peer-initiated renegotiation
                  // here; mid-handshake this call keeps the existing handshaker.
                  this.createHandshaker();
                  if (!this.handshaker.isActivated()) {
                     if (this.connectionState == STATE_RENEGOTIATING) {
                        this.handshaker.activate(this.protocolVersion);
                     } else {
                        this.handshaker.activate(null);
                     }
                  }

                  // expectFinished applies to exactly one record and is cleared right after.
                  this.handshaker.processRecord(this.inputRecord, this.expectFinished);
                  this.expectFinished = false;
                  // An invalidated handshaker is discarded, and a renegotiation falls back to
                  // STATE_ESTABLISHED.
                  if (this.handshaker.invalidated) {
                     this.handshaker = null;
                     this.awaitingFinished = false;
                     if (this.connectionState == STATE_RENEGOTIATING) {
                        this.connectionState = STATE_ESTABLISHED;
                     }
                  } else if (this.handshaker.isDone()) {
                     this.session = this.handshaker.getSession();
                     this.handshakeSession = null;
                     if (!this.protocolState.hasOutboundData()) {
                        status = SSLEngineResult.HandshakeStatus.FINISHED;
                     }

                     this.sessionId = this.session.getSessionId();
                     this.handshaker = null;
                     this.connectionState = STATE_ESTABLISHED;
                     this.awaitingFinished = false;
                  } else if (this.handshaker.taskOutstanding()) {
                     status = SSLEngineResult.HandshakeStatus.NEED_TASK;
                  }
                  break;
               case 23:
                  // Application data is accepted in STATE_ESTABLISHED, STATE_RENEGOTIATING and
                  // STATE_CLOSED; the last lets data already in flight arrive after closeOutbound
                  // while inbound is still open.
                  if (this.connectionState != STATE_ESTABLISHED && this.connectionState != STATE_RENEGOTIATING && this.connectionState != STATE_CLOSED) {
                     throw new SSLProtocolException(STRINGS[35] + this.connectionState);
                  }

                  if (this.expectFinished) {
                     throw new SSLProtocolException(STRINGS[37]);
                  }

                  // Once inbound is done, the decrypted fragment is discarded instead of copied
                  // out.
                  if (!this.inboundDone) {
                     io.putAppData(fragment.slice());
                  }
                  break;
               // Any other content type is ignored apart from a debug trace.
               default:
                  if (debug != null && Debug.isOn(STRINGS[2])) {
                     System.out.println(currentThreadName() + STRINGS[34] + this.inputRecord.contentType());
                  }
            }

            status = this.resolveHandshakeStatus(status);
            // While the connection is usable, still open inbound and not handshaking,
            // checkRenegotiation may start a new handshake or fail fatally; when it acted, the
            // status is derived again.
            if (this.connectionState < STATE_ERROR && !this.isInboundDone() && status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING && this.checkRenegotiation(this.readMac, this.inputRecord.contentType())) {
               status = this.resolveHandshakeStatus(null);
            }
         }
      }

      return status;
   }

   @Override
   public SSLEngineResult wrap(ByteBuffer[] buffers, int offset, int length, ByteBuffer buffer) throws SSLException {
      IOBuffers io = new IOBuffers(buffers, offset, length, buffer);
      if (buffer.remaining() < 16921) {
         return new SSLEngineResult(SSLEngineResult.Status.BUFFER_OVERFLOW, this.resolveHandshakeStatus(null), 0, 0);
      } else {
         SSLEngineResult result;
         try {
            synchronized (this.wrapLock) {
               result = this.wrapRecords(io);
            }
         } catch (Exception e) {
            io.resetPositions();
            this.fatalAlert((byte)80, STRINGS[0], e);
            return null;
         } finally {
            io.release();
         }

         return result;
      }
   }

   /**
    * Mirrors unwrapRecords: CLOSED once outbound is done; during the handshake a step is driven,
    * and if the peer must speak first the call returns OK with nothing consumed. An outstanding
    * task returns OK without touching the buffers.
    */
   private SSLEngineResult wrapRecords(IOBuffers io) throws IOException {
      SSLEngineResult.HandshakeStatus status = null;
      this.flushHandshakeData();
      if (this.protocolState.isOutboundDone()) {
         return new SSLEngineResult(SSLEngineResult.Status.CLOSED, this.resolveHandshakeStatus(null), 0, 0);
      } else {
         synchronized (this) {
            if (this.connectionState == STATE_INITIAL_HANDSHAKE || this.connectionState == STATE_NEW) {
               this.performHandshakeStep();
               status = this.resolveHandshakeStatus(null);
               if (status == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                  return new SSLEngineResult(SSLEngineResult.Status.OK, status, 0, 0);
               }
            }
         }

         if (status == null) {
            status = this.resolveHandshakeStatus(null);
         }

         if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
            return new SSLEngineResult(SSLEngineResult.Status.OK, status, 0, 0);
         } else {
            SSLEngineResult.HandshakeStatus recordStatus;
            try {
               synchronized (this.flightLock) {
                  recordStatus = this.processOutboundRecord(this.outputRecord, io);
               }
            } catch (SSLException e) {
               throw e;
            } catch (IOException e) {
               // Non-SSL I/O failures are wrapped with their cause so wrap sees an SSLException.
               SSLException wrapped = new SSLException(STRINGS[53]);
               wrapped.initCause(e);
               throw wrapped;
            }

            SSLEngineResult.Status resultStatus;
            if (this.isOutboundDone()) {
               resultStatus = SSLEngineResult.Status.CLOSED;
            } else {
               resultStatus = SSLEngineResult.Status.OK;
            }

            // Argument order is the reverse of unwrap: bytes consumed come from application data,
            // and bytes produced go to the network buffer.
            return new SSLEngineResult(resultStatus, this.resolveHandshakeStatus(recordStatus), io.appDataDelta(), io.netDataDelta());
         }
      }
   }

   private SSLEngineResult.HandshakeStatus processOutboundRecord(OutputRecord record, IOBuffers io) throws IOException {
      // ProtocolState wraps the record with the current write keys; a null status from it is
      // derived from engine state instead.
      SSLEngineResult.HandshakeStatus status = this.resolveHandshakeStatus(this.protocolState.wrapRecord(record, io, this.writeMac, this.writeCipher));
      if (this.connectionState < STATE_ERROR && !this.isOutboundDone() && status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING && this.checkRenegotiation(this.writeMac, record.contentType())) {
         status = this.resolveHandshakeStatus(null);
      }

      // The first application bytes sent under new write keys clear initialFlight, which makes
      // isRenegotiationAllowed possible again.
      if (this.initialFlight && io.appDataDelta() > 0) {
         this.initialFlight = false;
      }

      return status;
   }

   boolean isRenegotiationAllowed(RecordCipher cipher, ProtocolVersion version) {
      // All four conditions must hold: a version code at or below TLS 1.0, a block cipher, at
      // least one application write since the last key change, and the global renegotiation
      // option. For example, TLS 1.2 gives false whatever the cipher.
      return version.code <= ProtocolVersion.TLS_1_0.code && cipher.isBlockCipher() && !this.initialFlight && ProtocolOptions.allowRenegotiation;
   }

   /**
    * Writes a record immediately with the current write keys, then runs the same key-exhaustion
    * check as wrap while the connection is usable and outbound is still open.
    */
   void flushOutbound(OutputRecord record) throws IOException {
      this.protocolState.writeRecord(record, this.writeMac, this.writeCipher);
      if (this.connectionState < STATE_ERROR && !this.isOutboundDone()) {
         this.checkRenegotiation(this.writeMac, record.contentType());
      }

   }

   /**
    * Returns true when it acted. Exhaustion of the write or read MAC is fatal with
    * handshake_failure; near-exhaustion on a non-handshake record starts a renegotiation through
    * beginHandshake. A NULL MAC, a handshake record, or a state of STATE_ERROR or above gives
    * false.
    */
   private boolean checkRenegotiation(CipherBox mac, byte recordType) throws IOException {
      if (this.connectionState < STATE_ERROR && mac != CipherBox.NULL) {
         if (mac.isExhausted()) {
            if (debug != null && Debug.isOn(STRINGS[2])) {
               System.out.println(currentThreadName() + STRINGS[42] + STRINGS[44]);
            }

            this.fatalAlertWithMessage((byte)40, STRINGS[46]);
            return true;
         } else if (recordType != 22 && mac.isNearlyExhausted()) {
            if (debug != null && Debug.isOn(STRINGS[2])) {
               System.out.println(currentThreadName() + STRINGS[43] + STRINGS[45]);
            }

            this.beginHandshake();
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Idempotent once outbound is done. In STATE_NEW nothing was ever sent, so it closes without an
    * alert and marks inbound done too. STATE_ERROR and STATE_CLOSED send nothing; other states
    * send close_notify (warning, description 0) before closing.
    */
   private void resetOutbound() {
      if (debug != null && Debug.isOn(STRINGS[2])) {
         System.out.println(currentThreadName() + STRINGS[23]);
      }

      if (this.protocolState.isOutboundDone()) {
         return;
      }

      switch (this.connectionState) {
         case STATE_NEW:
            this.protocolState.close();
            this.inboundDone = true;
            break;
         case STATE_ERROR:
         case STATE_CLOSED:
            break;
         default:
            this.sendAlert((byte)0);
            this.protocolState.close();
      }

      // Write keys and renegotiation data are released on every non-idempotent path, and the state
      // ends as STATE_CLOSED.
      this.writeCipher.close();
      this.writeMac.dispose();
      this.sessionId = null;
      this.secureRenegotiation = false;
      this.localVerifyData = null;
      this.peerVerifyData = null;
      this.peerCertificateHash = null;
      this.connectionState = STATE_CLOSED;
   }

   @Override
   public synchronized void closeOutbound() {
      if (debug != null && Debug.isOn(STRINGS[2])) {
         System.out.println(currentThreadName() + STRINGS[22]);
      }

      this.resetOutbound();
   }

   @Override
   public boolean isOutboundDone() {
      return this.protocolState.isOutboundDone();
   }

   /**
    * Idempotent once inbound is done; closing inbound first closes outbound, which may send
    * close_notify, and then releases the read keys.
    */
   private void resetInbound() {
      if (debug != null && Debug.isOn(STRINGS[2])) {
         System.out.println(currentThreadName() + STRINGS[39]);
      }

      if (this.inboundDone) {
         return;
      }

      this.resetOutbound();
      this.inboundDone = true;
      this.readCipher.close();
      this.readMac.dispose();
      this.sessionId = null;
      this.secureRenegotiation = false;
      this.localVerifyData = null;
      this.peerVerifyData = null;
      this.peerCertificateHash = null;
      this.connectionState = STATE_CLOSED;
   }

   @Override
   public synchronized void closeInbound() throws SSLException {
      if (debug != null && Debug.isOn(STRINGS[2])) {
         System.out.println(currentThreadName() + STRINGS[5]);
      }

      // Closing inbound after the connection started, without the peer's close_notify, is fatal
      // with internal_error (80). fatalAlert tears down and throws, so resetInbound runs only for
      // a never-started engine, an already-done inbound side, or an orderly close.
      if (this.connectionState != STATE_NEW && !this.inboundDone && !this.closeNotifyReceived) {
         this.fatalAlertWithMessage((byte)80, "Inbound closed before the peer's close_notify: possible truncation attack");
      }

      this.resetInbound();
   }

   @Override
   public synchronized boolean isInboundDone() {
      return this.inboundDone;
   }

   @Override
   public synchronized SSLSession getSession() {
      return this.session;
   }

   public synchronized SSLSession getHandshakeSession() {
      return this.handshakeSession;
   }

   synchronized void setHandshakeSession(SSLSessionImpl handshakeSession) {
      this.handshakeSession = handshakeSession;
   }

   @Override
   public synchronized Runnable getDelegatedTask() {
      return this.handshaker != null ? this.handshaker.getDelegatedTask() : null;
   }

   /**
    * Warning-level alert (level 1).
    */
   void sendAlert(byte alert) {
      this.sendAlertRecord((byte)1, alert);
   }

   synchronized void fatalAlertWithMessage(byte description, String message) throws SSLException {
      this.fatalAlert(description, message, null);
   }

   synchronized void fatalAlertWithCause(byte description, Throwable cause) throws SSLException {
      this.fatalAlert(description, null, cause);
   }

   /**
    * Always ends by throwing. If an earlier fatal error was recorded, it rethrows the new
    * exception as is or wrapped in SSLException and skips teardown. Otherwise it marks the engine
    * failed, invalidates both sessions, sends a fatal-level alert unless the engine was still new,
    * records the exception, closes protocol state and releases all keys.
    */
   synchronized void fatalAlert(byte description, String message, Throwable e) throws SSLException {
      if (message == null) {
         message = STRINGS[8];
      }

      if (e == null) {
         // With no cause supplied, the thrown exception is built from the alert description and
         // message.
         e = AlertDescription.newException(description, e, message);
      }

      if (this.connectionException != null) {
         if (debug != null && Debug.isOn(STRINGS[2])) {
            System.out.println(currentThreadName() + STRINGS[10] + e.toString());
         }

         if (e instanceof RuntimeException) {
            throw (RuntimeException)e;
         }

         if (e instanceof SSLException) {
            throw (SSLException)e;
         }

         if (e instanceof Exception) {
            SSLException wrapped = new SSLException(STRINGS[7]);
            wrapped.initCause(e);
            throw wrapped;
         }
      }

      if (debug != null && Debug.isOn(STRINGS[2])) {
         System.out.println(currentThreadName() + STRINGS[9] + description + STRINGS[6] + message + "\n" + e.toString());
      }

      int previousState = this.connectionState;
      this.connectionState = STATE_ERROR;
      this.inboundDone = true;
      this.session.invalidate();
      if (this.handshakeSession != null) {
         this.handshakeSession.invalidate();
      }

      // previousState 0 is STATE_NEW, where no peer has been contacted, so no alert is sent.
      if (previousState != 0) {
         this.sendAlertRecord((byte)2, description);
      }

      // An SSLException is kept as the recorded cause; any other throwable is wrapped in an
      // alert-specific exception.
      if (e instanceof SSLException) {
         this.connectionException = (SSLException)e;
      } else {
         this.connectionException = AlertDescription.newException(description, e, message);
      }

      this.protocolState.close();
      this.connectionState = STATE_CLOSED;
      this.readCipher.close();
      this.readMac.dispose();
      this.writeCipher.close();
      this.writeMac.dispose();
      this.sessionId = null;
      this.secureRenegotiation = false;
      this.localVerifyData = null;
      this.peerVerifyData = null;
      this.peerCertificateHash = null;
      // Runtime exceptions propagate with their original type, and everything else surfaces as the
      // recorded connectionException.
      if (e instanceof RuntimeException) {
         throw (RuntimeException)e;
      } else {
         throw this.connectionException;
      }
   }

   /**
    * Reads the level byte and the description byte from the current alert fragment. A description
    * that casts to -1 is rejected with illegal_parameter (47).
    */
   private void processAlert() throws IOException {
      byte level = (byte)this.inputRecord.read();
      byte description = (byte)this.inputRecord.read();
      if (description == -1) {
         this.fatalAlertWithMessage((byte)47, STRINGS[15]);
      }

      if (debug != null && (Debug.isOn(STRINGS[12]) || Debug.isOn(STRINGS[20]))) {
         synchronized (System.out) {
            System.out.print(currentThreadName());
            System.out.print(STRINGS[17] + this.protocolVersion + STRINGS[13]);
            if (level == 2) {
               System.out.print(STRINGS[21]);
            } else if (level == 1) {
               System.out.print(STRINGS[18]);
            } else {
               System.out.print(STRINGS[14] + (255 & level) + STRINGS[11]);
            }

            System.out.println(AlertDescription.describe(description));
         }
      }

      // A warning-level close (description 0) is fatal during the initial handshake; otherwise it
      // records the close and shuts inbound, and with it outbound. Other warnings go to an active
      // handshaker and are otherwise ignored.
      if (level == 1) {
         if (description == 0) {
            if (this.connectionState == STATE_INITIAL_HANDSHAKE) {
               this.fatalAlertWithMessage((byte)10, STRINGS[19]);
            } else {
               this.closeNotifyReceived = true;
               this.resetInbound();
            }
         } else if (this.handshaker != null) {
            this.handshaker.handshakeAlert(description);
         }
      } else {
         // Any level other than warning is treated as fatal: the engine fails with
         // unexpected_message (10), carrying an exception built from the peer's description.
         String message = STRINGS[16] + AlertDescription.describe(description);
         this.fatalAlert((byte)10, message, AlertDescription.newAlertException(description, message));
      }

   }

   /**
    * Sends nothing once the state reaches STATE_CLOSED, or during the initial handshake before a
    * handshaker has started, since the peer has received nothing yet.
    */
   private void sendAlertRecord(byte level, byte description) {
      if (this.connectionState >= STATE_CLOSED) {
         return;
      }

      if (this.connectionState == STATE_INITIAL_HANDSHAKE && (this.handshaker == null || !this.handshaker.isStarted())) {
         return;
      }

      // Uses a fresh alert record (content type 21) so the shared application-data record is not
      // disturbed.
      OutputRecord record = new OutputRecord((byte)21, this);
      record.setVersion(this.protocolVersion);
      boolean debugOn = debug != null && Debug.isOn(STRINGS[2]);
      if (debugOn) {
         synchronized (System.out) {
            System.out.print(currentThreadName());
            System.out.print(STRINGS[49] + this.protocolVersion + STRINGS[13]);
            if (level == 2) {
               System.out.print(STRINGS[21]);
            } else if (level == 1) {
               System.out.print(STRINGS[18]);
            } else {
               System.out.print(STRINGS[51] + (255 & level) + STRINGS[11]);
            }

            System.out.println(STRINGS[52] + AlertDescription.describe(description));
         }
      }

      record.write(level);
      record.write(description);

      try {
         // Send failures are only traced, so a failed alert never replaces the error that caused
         // it.
         this.flushOutbound(record);
      } catch (IOException e) {
         if (debugOn) {
            System.out.println(currentThreadName() + STRINGS[50] + e);
         }
      }

   }

   @Override
   public synchronized void setEnableSessionCreation(boolean enable) {
      this.enableSessionCreation = enable;
      if (this.handshaker != null && !this.handshaker.isActivated()) {
         this.handshaker.setEnableSessionCreation(this.enableSessionCreation);
      }

   }

   @Override
   public synchronized boolean getEnableSessionCreation() {
      return this.enableSessionCreation;
   }

   @Override
   public synchronized void setNeedClientAuth(boolean needClientAuth) {
      // Writes 2 or 0, so passing false also clears a prior want setting; a server handshaker that
      // is not yet activated is updated too.
      this.clientAuthMode = needClientAuth ? (byte)2 : 0;
      if (this.handshaker != null && this.handshaker instanceof ServerHandshaker && !this.handshaker.isActivated()) {
         ((ServerHandshaker)this.handshaker).setClientAuth(this.clientAuthMode);
      }

   }

   @Override
   public synchronized boolean getNeedClientAuth() {
      return this.clientAuthMode == 2;
   }

   @Override
   public synchronized void setWantClientAuth(boolean wantClientAuth) {
      // Writes 1 or 0, so passing false also clears a prior need setting.
      this.clientAuthMode = wantClientAuth ? (byte)1 : 0;
      if (this.handshaker != null && this.handshaker instanceof ServerHandshaker && !this.handshaker.isActivated()) {
         ((ServerHandshaker)this.handshaker).setClientAuth(this.clientAuthMode);
      }

   }

   @Override
   public synchronized boolean getWantClientAuth() {
      return this.clientAuthMode == 1;
   }

   @Override
   public synchronized void setUseClientMode(boolean useClient) {
      switch (this.connectionState) {
         case STATE_NEW:
            if (this.serverMode != !useClient && EngineConfig.isDefault(this.protocolList, this.serverMode)) {
               this.protocolList = EngineConfig.getDefault(!useClient);
            }

            this.serverMode = !useClient;
            this.clientModeSet = true;
            break;
         case STATE_INITIAL_HANDSHAKE:
            if (!assertionsDisabled && this.handshaker == null) {
               throw new AssertionError();
            }

            if (!this.handshaker.isActivated()) {
               if (this.serverMode != !useClient && EngineConfig.isDefault(this.protocolList, this.serverMode)) {
                  this.protocolList = EngineConfig.getDefault(!useClient);
               }

               this.serverMode = !useClient;
               this.connectionState = STATE_NEW;
               this.createHandshaker();
               return;
            }
         default:
            if (debug != null && Debug.isOn(STRINGS[2])) {
               System.out.println(currentThreadName() + STRINGS[41] + this.connectionState);
            }

            // Reached from any state after the handshaker has been activated, and from
            // STATE_ESTABLISHED, STATE_RENEGOTIATING and the closed states.
            throw new IllegalArgumentException(STRINGS[40]);
      }

   }

   @Override
   public synchronized boolean getUseClientMode() {
      return !this.serverMode;
   }

   @Override
   public String[] getSupportedCipherSuites() {
      CipherSuiteList.ensureInitialized();
      return CipherSuiteList.getSupported().toStringArray();
   }

   @Override
   public synchronized void setEnabledCipherSuites(String[] suites) {
      this.cipherSuites = new CipherSuiteList(suites);
      if (this.handshaker != null && !this.handshaker.isActivated()) {
         this.handshaker.setEnabledCipherSuites(this.cipherSuites);
         if (!this.serverMode && jdkCompatMode && this.connectionState != STATE_RENEGOTIATING) {
            this.handshaker.activeCipherSuites = this.cipherSuites.forCompatibility();
         } else {
            this.handshaker.activeCipherSuites = this.cipherSuites;
         }
      }

   }

   @Override
   public synchronized String[] getEnabledCipherSuites() {
      CipherSuiteList suites = this.cipherSuites;
      suites.forRenegotiation();
      return suites.toStringArray();
   }

   @Override
   public String[] getSupportedProtocols() {
      return EngineConfig.getSupported().toStringArray();
   }

   @Override
   public synchronized void setEnabledProtocols(String[] protocols) {
      this.protocolList = new EngineConfig(protocols);
      if (this.handshaker != null && !this.handshaker.isActivated()) {
         this.handshaker.setEnabledProtocols(this.protocolList);
      }

   }

   @Override
   public synchronized String[] getEnabledProtocols() {
      return this.protocolList.toStringArray();
   }

   @Override
   public synchronized SSLParameters getSSLParameters() {
      SSLParameters sslParameters = super.getSSLParameters();
      ExtendedSSLParameters parameters = new ExtendedSSLParameters(sslParameters);
      parameters.setEndpointIdentificationAlgorithm(this.endpointIdAlgorithm);
      parameters.setConstraints(this.algorithmConstraints);
      return parameters;
   }

   @Override
   public synchronized void setSSLParameters(SSLParameters parameters) {
      super.setSSLParameters(parameters);
      if (parameters instanceof ExtendedSSLParameters) {
         ExtendedSSLParameters extended = (ExtendedSSLParameters)parameters;
         this.endpointIdAlgorithm = extended.getEndpointIdentificationAlgorithm();
         this.algorithmConstraints = extended.getConstraints();
         if (this.handshaker != null && !this.handshaker.isStarted()) {
            this.handshaker.setEndpointIdentificationAlgorithm(this.endpointIdAlgorithm);
            this.handshaker.setAlgorithmConstraints(this.algorithmConstraints);
         }
      }

   }

   private static String currentThreadName() {
      return Thread.currentThread().getName();
   }

   /**
    * True between receipt of change_cipher_spec and the end of that handshake.
    */
   boolean isAwaitingFinished() {
      return this.awaitingFinished;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder(80);
      builder.append(Integer.toHexString(this.hashCode()));
      builder.append("");
      builder.append(STRINGS[31]);
      String peerHost = this.getPeerHost();
      builder.append(peerHost == null ? STRINGS[29] : peerHost);
      builder.append(STRINGS[30]);
      builder.append(Integer.toString(this.getPeerPort()));
      builder.append(STRINGS[32]);
      builder.append(this.getSession().getCipherSuite());
      builder.append("");
      return builder.toString();
   }

   /**
    * Null until a handshake completes, and again after close.
    */
   SessionId getSessionId() {
      return this.sessionId;
   }

   boolean isSecureRenegotiation() {
      return this.secureRenegotiation;
   }

   void setSecureRenegotiation(boolean flag) {
      this.secureRenegotiation = flag;
   }

   byte[] getLocalVerifyData() {
      return this.localVerifyData;
   }

   byte[] getPeerVerifyData() {
      return this.peerVerifyData;
   }

   void setLocalVerifyData(byte[] bytes) {
      // Stores a copy, so later changes to the caller's array do not affect it; the getters return
      // the stored array itself.
      this.localVerifyData = new byte[bytes.length];
      System.arraycopy(bytes, 0, this.localVerifyData, 0, bytes.length);
   }

   void setPeerVerifyData(byte[] bytes) {
      this.peerVerifyData = new byte[bytes.length];
      System.arraycopy(bytes, 0, this.peerVerifyData, 0, bytes.length);
   }

   String getSniHostname() {
      // Always null.
      return null;
   }

   byte[] getPeerCertificateHash() {
      return this.peerCertificateHash;
   }

   void setPeerCertificateHash(byte[] bytes) {
      // Same defensive copy as the verify-data setters; a null argument throws
      // NullPointerException.
      this.peerCertificateHash = new byte[bytes.length];
      System.arraycopy(bytes, 0, this.peerCertificateHash, 0, bytes.length);
   }

   // First stage of the string decoder: flips the first char of one-char strings.
   private static char[] decodeChars(String s1) {
      // Works on the fresh array from toCharArray, so the input string is never modified; lengths
      // 0 and 2 or more come back unchanged for decodeString to process.
      char[] chars = s1.toCharArray();
      char[] working = chars;

      int length;
      char[] out;
      do {
         length = working.length;
         out = chars;
         if (length >= 2 || length == 0) {
            return out;
         }

         out = chars;
         working = out;
      } while(length == 0);

      out = chars;
      // Only a one-char array reaches this point, and its single char is flipped before
      // decodeString applies the positional key.
      working[0] = (char)(working[0] ^ 96);
      return out;
   }

   // Second stage of the string decoder: XORs each char with a five-byte key.
   private static String decodeString(char[] chars) {
      int length = chars.length;
      int index = 0;
      int limit = length;
      char[] working = chars;
      int mode;
      if (length == 1) {
         mode = 0;
      } else {
         mode = 1;
      }

      // Alternates two modes: mode 1 returns once index reaches the length, and mode 0 XORs
      // exactly the char at index and advances. A one-char array starts in mode 0; others start
      // with the end check, so an empty array returns at once, and a three-char array runs check,
      // char 0, check, char 1, check, char 2, check.
      while (true) {
         if (mode != 0) {
            if ((limit = limit) <= index) {
               // Interned so every use of the same decoded text shares one instance.
               return (new String(working)).intern();
            }

            mode = 0;
         } else {
            char[] buffer = working;
            int pos = index;

            while (true) {
               char ch = buffer[pos];
               int key;
               // The key depends on index mod 5, so chars 0 and 5 get the same key.
               switch (index % 5) {
                  case 0:
                     key = 113;
                     break;
                  case 1:
                     key = 89;
                     break;
                  case 2:
                     key = 33;
                     break;
                  case 3:
                     key = 93;
                     break;
                  default:
                     key = 96;
               }

               buffer[pos] = (char)(ch ^ key);
               ++index;
               // Non-zero for any non-empty input, so each pass changes exactly one char.
               if ((limit = limit) != 0) {
                  break;
               }

               buffer = working;
               pos = limit;
            }

            mode = 1;
         }
      }
   }

}
