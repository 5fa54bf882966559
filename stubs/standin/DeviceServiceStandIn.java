package standin;

import android.os.Bundle;
import android.os.RemoteException;

import com.galvoro.smartpos.deviceservice.aidl.CheckCardListener;
import com.galvoro.smartpos.deviceservice.aidl.EMVHandler;
import com.galvoro.smartpos.deviceservice.aidl.IBeeper;
import com.galvoro.smartpos.deviceservice.aidl.IDeviceService;
import com.galvoro.smartpos.deviceservice.aidl.IEMV;
import com.galvoro.smartpos.deviceservice.aidl.IPinpad;
import com.galvoro.smartpos.deviceservice.aidl.IPrinter;
import com.galvoro.smartpos.deviceservice.aidl.PinInputListener;
import com.galvoro.smartpos.deviceservice.aidl.PrinterListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the terminal's device service (card reader, EMV kernel, PIN pad, printer, beeper),
 * which is a device and is not rebuilt. Its parts keep what they are given; the cardholder's acts
 * (insert, tap or swipe a card, let the search time out, enter a PIN) are calls of a test or the
 * example. Callbacks arrive on the stand-in's own threads, as a real service's binder threads do.
 */
public class DeviceServiceStandIn extends IDeviceService.Stub {

    /**
     * A card: its cardInfo values (PAN, TRACK2, CARD_SN, SERVICE_CODE, EXPIRED_DATE), its EMV tags
     * in hex and whether its cardholder verification asks for a PIN.
     */
    public static class Card {
        public final Bundle info = new Bundle();
        public final Map<String, String> tags = new HashMap<>();
        public boolean asksForPin = true;
    }

    public final Emv emv = new Emv();
    public final Pinpad pinpad = new Pinpad();
    public final Printer printer = new Printer();
    private final IBeeper beeper = new IBeeper.Stub() {
        @Override
        public void startBeep(int msec) {
        }
    };
    private final ExecutorService binderThreads = Executors.newCachedThreadPool();
    private final List<DeathRecipient> deathRecipients = new ArrayList<>();

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        deathRecipients.add(recipient);
    }

    /** The service's process dies: every linked recipient hears of it. */
    public void die() {
        for (DeathRecipient recipient : new ArrayList<>(deathRecipients)) {
            recipient.binderDied();
        }
    }

    @Override
    public IEMV getEMV() {
        return emv;
    }

    @Override
    public IPinpad getPinpad(int kapId) {
        return pinpad;
    }

    @Override
    public IBeeper getBeeper() {
        return beeper;
    }

    @Override
    public IPrinter getPrinter() {
        return printer;
    }

    public void insertCard(Card card) {
        emv.card = card;
        callback(() -> emv.cardListener.onCardPowerUp());
    }

    public void tapCard(Card card) {
        emv.card = card;
        callback(() -> emv.cardListener.onCardActivate());
    }

    public void swipeCard(Card card) {
        emv.card = card;
        callback(() -> emv.cardListener.onCardSwiped(card.info));
    }

    public void letSearchTimeOut() {
        callback(() -> emv.cardListener.onTimeout());
    }

    /** The kernel ends the transaction with this result code and error text. */
    public void endEmv(int result, String error) {
        Bundle data = new Bundle();
        data.putString("ERROR", error);
        callback(() -> emv.handler.onTransactionResult(result, data));
    }

    /** Answers the PIN entry that is waiting with an ISO 9564 format 0 block of this PIN and the card's PAN. */
    public void enterPin(String pin) {
        PinInputListener listener = pinpad.pinListener;
        String pan = pinpad.pinParam.getString("pan");
        pinpad.pinListener = null;
        callback(() -> listener.onConfirm(pinBlock(pin, pan), false));
    }

    /** The cardholder cancels the PIN entry that is waiting. */
    public void cancelPin() {
        PinInputListener listener = pinpad.pinListener;
        pinpad.pinListener = null;
        callback(listener::onCancel);
    }

    static byte[] pinBlock(String pin, String pan) {
        String pinField = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFF";
        String panDigits = pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            int pinByte = Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16);
            int panByte = i < 2 ? 0 : Integer.parseInt(panDigits.substring(2 * i - 4, 2 * i - 2), 16);
            block[i] = (byte) (pinByte ^ panByte);
        }
        return block;
    }

    private interface Call {
        void run() throws RemoteException;
    }

    private void callback(Call call) {
        binderThreads.execute(() -> {
            try {
                call.run();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The EMV kernel: keeps the AID TLV strings by AID type, the RID TLV strings and the transaction's amount. */
    public class Emv extends IEMV.Stub {
        public final Map<Integer, List<String>> aids = new LinkedHashMap<>();
        public final List<String> rids = new ArrayList<>();
        public Card card;
        public boolean searching;
        public boolean aborted;
        CheckCardListener cardListener;
        EMVHandler handler;
        private long authAmount;

        @Override
        public void checkCard(Bundle cardOption, int timeout, CheckCardListener listener) {
            cardListener = listener;
            searching = true;
            // A new search ends a PIN entry that an earlier transaction left open.
            pinpad.pinListener = null;
        }

        @Override
        public void stopCheckCard() {
            searching = false;
        }

        @Override
        public void setEMVData(List<String> tlvList) {
        }

        @Override
        public void startEMV(int processType, Bundle intent, EMVHandler emvHandler) {
            handler = emvHandler;
            aborted = false;
            authAmount = intent.getLong("authAmount");
            callback(() -> handler.onConfirmCardInfo(card.info));
        }

        @Override
        public void importAppSelection(int index) {
        }

        @Override
        public byte[] getCardData(String tagName) {
            // 9F02, the amount authorised, is terminal data: the kernel answers it from startEMV's amount.
            String value = "9F02".equals(tagName) ? String.format("%012d", authAmount) : card.tags.get(tagName);
            return value == null ? null : hex(value);
        }

        @Override
        public void importCardConfirmResult(boolean pass) {
            if (pass && card.asksForPin) {
                callback(() -> handler.onRequestInputPIN(true, 3));
            } else if (pass) {
                callback(() -> handler.onRequestOnlineProcess(new Bundle()));
            }
        }

        @Override
        public void abortEMV() {
            aborted = true;
        }

        @Override
        public void importPin(int option, byte[] pin) {
            callback(() -> handler.onRequestOnlineProcess(new Bundle()));
        }

        @Override
        public void importCertConfirmResult(int option) {
        }

        @Override
        public boolean updateAID(int operation, int aidType, String aid) {
            if (operation == 3) {
                aids.remove(aidType);
            } else {
                aids.computeIfAbsent(aidType, type -> new ArrayList<>()).add(aid);
            }
            return true;
        }

        @Override
        public boolean updateRID(int operation, String rid) {
            if (operation == 3) {
                rids.clear();
            } else {
                rids.add(rid);
            }
            return true;
        }
    }

    /** The PIN pad: keeps the keys loaded into it, refusing a key that is not 8, 16 or 24 bytes. */
    public class Pinpad extends IPinpad.Stub {
        public final Map<String, byte[]> keys = new ConcurrentHashMap<>();
        public byte[] ksn;
        PinInputListener pinListener;
        Bundle pinParam;

        @Override
        public void startPinInput(int keyId, Bundle param, Bundle globalParam, PinInputListener listener) {
            pinParam = param;
            pinListener = listener;
        }

        public boolean waitingForPin() {
            return pinListener != null;
        }

        /** The prompt of the PIN entry under way. */
        public String prompt() {
            return pinParam.getString("promptString");
        }

        @Override
        public boolean loadTEK(int keyId, byte[] key, byte[] checkValue) {
            return load("tek:" + keyId, key);
        }

        @Override
        public boolean loadMainKey(int keyId, byte[] key, byte[] checkValue) {
            return load("main:" + keyId, key);
        }

        // A work key needs the master key it is loaded under.
        @Override
        public boolean loadWorkKey(int keyType, int mkId, int wkId, byte[] key, byte[] checkValue) {
            return keys.containsKey("main:" + mkId) && load("work:" + wkId, key);
        }

        @Override
        public boolean loadDukptKey(int keyId, byte[] ksn, byte[] key, byte[] checkValue) {
            if (ksn == null || ksn.length != 10 || !load("dukpt:" + keyId, key)) {
                return false;
            }
            this.ksn = ksn;
            return true;
        }

        private boolean load(String slot, byte[] key) {
            if (key == null || (key.length != 8 && key.length != 16 && key.length != 24)) {
                return false;
            }
            keys.put(slot, key);
            return true;
        }
    }

    /** The printer: keeps the lines and feeds it is given and prints them as receipt text on startPrint. */
    public class Printer extends IPrinter.Stub {
        public final List<String> receipts = new ArrayList<>();
        private final StringBuilder page = new StringBuilder();

        @Override
        public void addText(Bundle format, String text) {
            page.append(text).append('\n');
        }

        @Override
        public void addTextInLine(Bundle format, String lString, String mString, String rString, int mode) {
            page.append((lString + " " + mString + " " + rString).trim()).append('\n');
        }

        @Override
        public void feedLine(int lines) {
            for (int i = 0; i < lines; i++) {
                page.append('\n');
            }
        }

        @Override
        public void startPrint(PrinterListener listener) {
            synchronized (receipts) {
                receipts.add(page.toString());
            }
            page.setLength(0);
            callback(listener::onFinish);
        }

        public String lastReceipt() {
            synchronized (receipts) {
                return receipts.isEmpty() ? null : receipts.get(receipts.size() - 1);
            }
        }
    }

    static byte[] hex(String value) {
        byte[] data = new byte[value.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
