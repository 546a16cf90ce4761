/*
 * Base device that tracks one locked card and a mode value, and hands out transport singletons for
 * reading, writing and status. Each open method checks the mode stored by setTimeout, locks the
 * given card and links that card back to this device. It then returns the NFC transport when
 * getType() is "NFC" and the socket transport otherwise. attach passes a non-null context to both
 * transport singletons. Card events go through one reused CardChangeEvent built by obtainEvent and
 * routed to the listener by dispatchEvent.
 */
package com.evvirio.iot.sdk.card;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evvirio.iot.sdk.device.task.NfcCardTransport;
import com.evvirio.iot.sdk.device.task.SocketCardTransport;
import com.evvirio.iot.sdk.command.CardChangeEvent;
import com.evvirio.iot.sdk.command.CardListener;
import com.evvirio.iot.sdk.command.DataTransfer;
import com.evvirio.iot.sdk.command.Device;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.DeviceException;
import com.evvirio.iot.sdk.command.OperationException;
import com.evvirio.iot.sdk.command.SdkException;
import com.evvirio.iot.sdk.command.SettingLoader;
import com.evvirio.iot.sdk.command.StatusReader;
import com.evvirio.iot.sdk.util.ObjectUtils;
import com.evvirio.iot.sdk.util.SdkLog;

public abstract class AbstractDevice implements Device {
    private Context context;
    /**
     * Value stored by setTimeout and returned by getVersion; the open methods compare it against
     * 21, 22 and bit 0x1000.
     */
    private int mode;
    private boolean connected;
    private CardListener listener;
    /**
     * The card this device is bound to; null means unlocked, and only reset clears it.
     */
    private DeviceCard lockedCard;
    private long lockTimeout;
    /**
     * Single event instance that obtainEvent reuses for every call.
     */
    private CardChangeEvent event;

    @Override
    public void attach(Context context) {
        this.context = context;
        if (ObjectUtils.isNotNull(context)) {
            NfcCardTransport.getInstance().setContext(context);
            SocketCardTransport.getInstance().setContext(context);
        }
    }

    /**
     * 锁定设备到某张卡，直到设备调用了方法{@link #reset()}。
     * <ul>
     * <li>当{@link #lockedCard}为空时，调用该方法初始化该属性；已锁定另一张卡时抛出异常。</li>
     * <li>该方法可以被重复调用多次，当传入相同参数时。</li>
     * </ul>
     */
    public void lockCard(DeviceCard card, long lockTimeout) throws DeviceException {
        // Every call that does not throw overwrites the timeout, even a repeat lock, so calling
        // openReader and then openDataTransfer on the same card changes it from Long.MAX_VALUE to
        // 0.
        if (lockedCard == null) {
            lockedCard = card;
        } else if (lockedCard == card || lockedCard.equals(card)) {
            // 已锁定同一张卡
        } else {
            SdkLog.debug("lockedCard=" + lockedCard + " card=" + card);
            throw new DeviceException("Current locked card: " + lockedCard.getId() + ", try to lock card: " + card.getId());
        }
        setLockTimeout(lockTimeout);
    }

    @Override
    public void reset() {
        // Clearing the lock lets the next open call lock a different card.
        lockedCard = null;
        setLockTimeout(0);
    }

    public DeviceCard getLockedCard() {
        return lockedCard;
    }

    public void setLockTimeout(long lockTimeout) {
        this.lockTimeout = lockTimeout;
    }

    public long getLockTimeoutValue() {
        return lockTimeout;
    }
    @Override
    public void setCardListener(CardListener l) {
        this.listener = l;
    }

    @Override
    public void setTimeout(int timeout) {
        this.mode = timeout;
    }

    @Override
    public int getVersion() {
        return mode;
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public SettingLoader openReader(DeviceCard card, String password) throws OperationException, SdkException, DeviceException {
        // Only an exact value of 21 passes, and the card is then locked with Long.MAX_VALUE as its
        // timeout.
        if (ObjectUtils.isNotEqual(getVersion(), 21)) {
            throw new OperationException("设备为非读模式，系统尝试读错误。");
        } else if (ObjectUtils.isNull(card)) {
            throw new DeviceException();
        } else {
            // The back-link is set on lockedCard, which may be an earlier equal instance rather
            // than the argument, and the cast throws ClassCastException for cards that are not
            // CardImpl.
            lockCard(card, Long.MAX_VALUE);
            ((CardImpl) lockedCard).setDevice(this);
        }
        // A null type also falls through to the socket transport, since the comparison is
        // null-safe.
        SettingLoader settingReader = ObjectUtils.equalsNullSafe(this.getType(), "NFC") ? NfcCardTransport.getInstance() :
                SocketCardTransport.getInstance();
        return settingReader;
    }

    @Override
    public DataTransfer openDataTransfer(DeviceCard card, String password) throws OperationException, SdkException, DeviceException {
        // Same flow as openReader, but it needs exactly 22 and locks with a timeout of 0.
        if (ObjectUtils.isNotEqual(getVersion(), 22)) {
            throw new OperationException("设备为非写模式，系统尝试写错误。");
        } else if (ObjectUtils.isNull(card)) {
            throw new DeviceException();
        } else {
            lockCard(card, 0);
            ((CardImpl) lockedCard).setDevice(this);
        }
        DataTransfer dataWriter = ObjectUtils.equalsNullSafe(this.getType(), "NFC") ? NfcCardTransport.getInstance() :
                SocketCardTransport.getInstance();
        return dataWriter;
    }

    @Override
    public StatusReader openStatusReader(@NonNull DeviceCard card) throws OperationException, DeviceException {
        // Only bit 0x1000 is tested, so other bits may be set: 0x1015 (4117) passes here, while 21
        // gives 21 & 0x1000 = 0 and fails.
        if (ObjectUtils.isNotEqual(getVersion() & 0x1000, 4096)) {
            throw new OperationException("设备为非状态管理模式，系统尝试写错误。");
        } else if (ObjectUtils.isNull(card)) {
            throw new DeviceException();
        } else {
            lockCard(card, 0);
            ((CardImpl) lockedCard).setDevice(this);
        }
        StatusReader statusReader = ObjectUtils.equalsNullSafe(this.getType(), "NFC") ? NfcCardTransport.getInstance() :
                SocketCardTransport.getInstance();
        return statusReader;
    }

    public CardChangeEvent obtainEvent(DeviceCard card, DeviceCard card2, int type, String msg) {
        // The event is created with the first card passed in; later calls overwrite the type,
        // cards and message on the same object, so an event a caller kept changes with each call.
        if (ObjectUtils.isNull(event)) {
            event = new CardChangeEvent(card);
        }
        event.setEventType(type);
        event.setNewCard(card);
        event.setOldCard(card2);
        event.setMessage(msg);
        return event;
    }

    public void dispatchEvent(CardChangeEvent event) {
        // Types 1 to 6 map to the callbacks their CardChangeEvent.TYPE_ constants name; other types are ignored. A listener must be
        // set before any of these are dispatched.
        switch (event.getEventType()) {
            case 1:
                listener.onChanged(event);
                break;
            case 2:
                listener.onNotApplicable(event);
                break;
            case 3:
                listener.onTimeout(event);
                break;
            case 4:
                listener.onAttached(event);
                break;
            case 5:
                listener.onUnattached(event);
                break;
            case 6:
                listener.onException(event);
                // After the exception callback returns, the shared event is reset to type 0 with
                // no cards, so dispatching it again falls to the default branch.
                obtainEvent(null, null, 0, "");
                break;
            default:
                break;
        }
    }


}
