/*
 * Keeps a per-card copy of a card's regions, URI, firmware record, setting blocks and last status
 * under the app's external files directory, with one directory per card identifier below /SDK, and
 * rebuilds cards from those directories. cacheCard writes every piece and then cleanCardFiles
 * deletes any file in that directory not named by the current card. loadCard reverses the process
 * and needs both region files, checked by isCardDir, before it reads anything else. listCards and
 * findCard scan the /SDK directory and hand subdirectories to loadCard. One shared instance comes
 * from getInstance, and only cacheCard and cleanCardFiles are synchronized on it.
 */
package com.evvirio.iot.sdk.card;

import android.content.Context;
import android.net.Uri;

import com.evvirio.iot.sdk.command.Cid;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.FirmwareInfo;
import com.evvirio.iot.sdk.protocol.FirmwareVersionProtocol;
import com.evvirio.iot.sdk.protocol.StatusProtocol;
import com.evvirio.iot.sdk.block.BlockManager;
import com.evvirio.iot.sdk.block.BootRegion;
import com.evvirio.iot.sdk.block.PageRegion;
import com.evvirio.iot.sdk.block.RegionManager;
import com.evvirio.iot.sdk.block.ThSetting2;
import com.evvirio.iot.sdk.util.ByteUtils;
import com.evvirio.iot.sdk.util.FileUtils;
import com.evvirio.iot.sdk.util.ObjectUtils;
import com.evvirio.iot.sdk.util.SdkLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;

public class CardCache {

    private final String rootDir = "/SDK";
    private final String cardInstancesDir = "/CardInstances";
    private final String cardSuffix = ".ins";
    private final String settingDir = "/Setting";
    private final String recordDir = "/Record";
    /**
     * Fixed names inside a card directory are the hex form of the default-charset bytes of a
     * label, and these region, tag and uri names add a .bin suffix.
     */
    private final String tagIdFileName = ByteUtils.toHexString("TagId".getBytes()) + ".bin";
    private final String bootRegionFileName = ByteUtils.toHexString("BootRegion".getBytes()) + ".bin";
    private final String saRegionFileName = ByteUtils.toHexString("FaRegion".getBytes()) + ".bin";
    private final String uriFileName = ByteUtils.toHexString("uri".getBytes()) + ".bin";
    /**
     * The firmware and status names carry no .bin suffix; cleanCardFiles and isCardDir compare
     * names exactly, so changing any of these names changes which existing files are kept or
     * recognised.
     */
    private final String firmwareInfoFileName = ByteUtils.toHexString("firmwareInfo".getBytes());
    private final String cardStatusFileName = ByteUtils.toHexString("CardStatus".getBytes());
    /**
     * Held for the life of the singleton; it supplies both the external files directory and the
     * external cache directory used for crash logs.
     */
    private Context context;


    /**
     * Creating the /SDK directory here means the first getInstance call already touches external
     * storage.
     */
    private CardCache(Context context) {
        this.context = context;
        getSdkDir();
    }

    private static volatile CardCache instance;

    /**
     * Double-checked lazy creation on the volatile field; only the Context passed on the first
     * call is kept, and later arguments are ignored.
     */
    public static CardCache getInstance(Context context) {
        if (ObjectUtils.isNull(CardCache.instance)) {
            synchronized (CardCache.class) {
                if (ObjectUtils.isNull(CardCache.instance)) {
                    CardCache.instance = new CardCache(context);
                }
            }
        }
        return CardCache.instance;
    }


    public File getExternalDir() {
        // Wraps the app-specific external files directory, creating it when it does not exist yet.
        File cacheDir = new File(this.context.getExternalFilesDir(null).getPath());
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    public File getSdkDir() {
        return FileUtils.getOrCreateDir(getExternalDir(), rootDir);
    }

    /**
     * Writes identifier, boot region, page region, URI, raw firmware record and one file per
     * setting block, then prunes other files; an empty card instead has the files below its
     * directory deleted, and the directory is returned in both cases.
     */
    synchronized public File cacheCard(CardImpl card) {
        File dirCard;
        RegionManager fileSystem = card.getNths();
        byte[] tagId = card.getCID().toBytes();
        String cardId = card.getCID().toString();
        //empty card delete cache file
        if (card.getNths().getBootRegion().isEmptyCard()) {
            dirCard = getCardDir(cardId);
            deleteRecursively(dirCard);
        }else {
            try {

                File tagIdFile = getCardFile(cardId, this.tagIdFileName);
                // append is false throughout, so each file holds only the latest snapshot rather
                // than a history.
                writeFile(tagIdFile, tagId, false);

                File bootRegionFile = getCardFile(cardId, this.bootRegionFileName);
                BootRegion bootRegion = fileSystem.getBootRegion();

                byte[] bBootRegion = bootRegion.getBytes();
                writeFile(bootRegionFile, bBootRegion, false);


                File faRegionFile = getCardFile(cardId, this.saRegionFileName);
                PageRegion pageRegion = fileSystem.getPageRegion();
                byte[] bFaRegion = pageRegion.getBytes();
                writeFile(faRegionFile, bFaRegion, false);

                File cardUriFile = getCardFile(cardId, this.uriFileName);
                Uri cardUri = card.getUri();
                // When the card has no URI nothing is written, so whatever the uri file already
                // held stays in place.
                if (ObjectUtils.isNotNull(cardUri)) {
                    writeFile(cardUriFile, cardUri.toString().getBytes(), false);
                }

                File firmwareFile = getCardFile(cardId, this.firmwareInfoFileName);
                // The cast requires the card's FirmwareInfo to be a FirmwareInfoAdapter; any other
                // type raises ClassCastException, which the IOException handler below does not
                // catch.
                FirmwareInfoAdapter firmwareInfoImp = (FirmwareInfoAdapter) card.getFirmwareInfo();

                byte[] bFirmware = firmwareInfoImp.getInfo().getRaw();
                writeFile(firmwareFile, bFirmware, false);

                List<BlockManager.CacheBlock> blocks = fileSystem.getSettingRegion().getBlocks();

                for (BlockManager.CacheBlock block : blocks) {
                    // A setting file is named by the hex of the UTF-16 bytes of its page file
                    // name; loadCard and cleanCardFiles rebuild the same name, so all three must
                    // stay in step.
                    byte[] fileNameBytes = ByteUtils.toUtf16Bytes(block.getPage().getFileName());
                    File settingFile = getCardFile(cardId, ByteUtils.toHexString(fileNameBytes));
                    writeFile(settingFile, block.getSetting().toBytes(), false);
                }

            } catch (IOException e) {
                // A failure stops writing the remaining files, but the pruning step below still
                // runs.
                SdkLog.error("cache Card failed!");
                writeCrashLog(e);
                e.printStackTrace();
            }
            // Pruning comes after the writes so the files just written are matched by name and
            // kept.
            cleanCardFiles(card);
            dirCard = getCardDir(cardId);
        }
        return dirCard;
    }

    /**
     * Deletes every plain file below the given directory, depth first, but leaves every directory
     * in place, including the one passed in; a plain file or an empty directory returns at once.
     */
    public void deleteRecursively(File fileOrDirectory) {
        File[] files = fileOrDirectory.listFiles();
        if (ObjectUtils.isNull(files) || ObjectUtils.isZero(files.length))
            return;
        for (File child : files) {
            if (child.exists() && !child.isDirectory()) {
                child.delete();
            }
            if (child.isDirectory()) {
                deleteRecursively(child);
            }
        }
    }


    /**
     * Stores the raw status bytes unchanged, replacing the previous ones; readCardStatus parses
     * them later.
     */
    public void cacheCardStatus(Cid cid, byte[] status) {
        String cardId = cid.toString();
        File cardStatus;
        try {
            cardStatus = getCardFile(cardId, this.cardStatusFileName);
            writeFile(cardStatus, status, false);
        } catch (IOException e) {
            SdkLog.error("cache Card status failed!");
            writeCrashLog(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the voltage parsed from the cached status bytes, or -1 when obtaining or reading the
     * status file raises an IOException.
     */
    public float readCardStatus(CardImpl card) {
        String cardId = card.getCID().toString();
        File cardStatus;
        float battery = -1;
        try {
            cardStatus = getCardFile(cardId, this.cardStatusFileName);
            byte[] btStatus = FileUtils.readFile(cardStatus);
            StatusProtocol.StatusInfo statusInfo = new StatusProtocol.StatusInfo(btStatus);
            battery = statusInfo.getVoltage();
        } catch (IOException e) {
            SdkLog.error("cache Card status failed!");
            writeCrashLog(e);
            e.printStackTrace();
        }

        return battery;
    }

    /**
     * Marks each entry to keep by nulling it in the array, then deletes what remains: the six
     * fixed names and, for each block, its setting file and its setting's own file name survive.
     * Example: a directory holding the boot region file, one current block's setting file and a
     * file from a block no longer present keeps the first two and deletes the third.
     */
    synchronized private void cleanCardFiles(CardImpl cardImp) {
        String cardId = cardImp.getCID().toString();
        File dirCard = getCardDir(cardId);
        File[] files = dirCard.listFiles();
        if (ObjectUtils.isNull(files) || ObjectUtils.isZero(files.length))
            return;

        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getName();
            if (ObjectUtils.equalsNullSafe(fileName, tagIdFileName)) {
                files[i] = null;
                continue;
            }
            if (ObjectUtils.equalsNullSafe(fileName, bootRegionFileName)) {
                files[i] = null;
                continue;
            }

            if (ObjectUtils.equalsNullSafe(fileName, saRegionFileName)) {
                files[i] = null;
                continue;
            }

            if (ObjectUtils.equalsNullSafe(fileName, uriFileName)) {
                files[i] = null;
                continue;
            }

            if (ObjectUtils.equalsNullSafe(fileName, firmwareInfoFileName)) {
                files[i] = null;
                continue;
            }

            if (ObjectUtils.equalsNullSafe(fileName, cardStatusFileName)) {
                files[i] = null;
                continue;
            }

            // The block list is fetched again for every entry that missed the fixed names, and a
            // match against either name of any block keeps the file.
            List<BlockManager.CacheBlock> blocks = cardImp.getNths().getSettingRegion().getBlocks();
            for (BlockManager.CacheBlock block : blocks) {
                byte[] fileNameBytes = ByteUtils.toUtf16Bytes(block.getPage().getFileName());
                String settingFileName = ByteUtils.toHexString(fileNameBytes);
                String thDataFileName = block.getSetting().getFileName();
                if (ObjectUtils.equalsNullSafe(fileName, settingFileName)) {
                    files[i] = null;
                    break;
                }
                if (ObjectUtils.equalsNullSafe(fileName, thDataFileName)) {
                    files[i] = null;
                    break;
                }
            }

        }

        for (File file : files) {
            if (file == null)
                continue;
            if (file.isFile())
                FileUtils.deleteFile(file);
            else
                deleteRecursively(file);
        }
    }

    /**
     * Writes the exception's stack trace, then each cause's trace again on its own, into a
     * timestamped log in the external cache directory and returns the file name, or null when
     * writing fails.
     */
    private String writeCrashLog(Throwable ex) {

        StringBuffer sb = new StringBuffer();
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.flush();
        printWriter.close();
        String result = writer.toString();
        sb.append(result);


        FileOutputStream fos = null;
        try {
            long timestamp = System.currentTimeMillis();
            String time = null;
            DateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd-HH-mm-ss");
            time = formatter.format(new Date());
            // The name combines formatted local time with epoch milliseconds, so two crashes
            // within the same second still get different files.
            String fileName = "local crash-" + time + "-" + timestamp + ".log";

            String path1 = this.context.getExternalCacheDir().getPath();
            File dir = new File(path1);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            fos = new FileOutputStream(path1 + "/" + fileName);
            fos.write(sb.toString().getBytes());
            fos.flush();

            return fileName;
        } catch (Exception e) {
            SdkLog.error("an error occured while writing file...");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds a card in order: identifier, boot region, page region built on the boot region,
     * URI, firmware record, setting region built on the page region, then each block's setting.
     * Returns null when the region files are missing, the identifier is empty, a region fails
     * verification, no block setting parses, or an IOException occurs.
     */
    public CardImpl loadCard(final File dirCard) {
        if (!this.isCardDir(dirCard)) {
            return null;
        }

        RegionManager fileSystem = new RegionManager();

        try {
            String cardDirName = dirCard.getName();
            File tagIdFile = this.getCardFile(cardDirName, this.tagIdFileName);
            byte[] tagId = FileUtils.readFile(tagIdFile);
            if (tagId == null || tagId.length == 0) {
                return null;
            }
            File bootRegionFile = this.getCardFile(cardDirName, this.bootRegionFileName);
            File faRegionFile = this.getCardFile(cardDirName, this.saRegionFileName);
            byte[] bBootRegion = FileUtils.readFile(bootRegionFile);
            BootRegion bootRegion = fileSystem.createBootRegion();
            try {
                bootRegion.verify(bBootRegion);
            } catch (DataFormatException e1) {
                e1.printStackTrace();
                return null;
            }
            PageRegion pageRegion = fileSystem.createPageRegion(bootRegion);
            byte[] bFaRegion = FileUtils.readFile(faRegionFile);
            try {
                pageRegion.load(bFaRegion);
            } catch (DataFormatException e1) {
                e1.printStackTrace();
                return null;
            }

            File cardUriFile = this.getCardFile(cardDirName, this.uriFileName);
            byte[] uriString = FileUtils.readFile(cardUriFile);
            // The bytes are decoded with the platform default charset, the same one
            // String.getBytes used when cacheCard wrote them.
            URI uri = URI.create(new String(uriString, Charset.defaultCharset()));

            byte[] firmwareInfo = FileUtils.readFile(this.getCardFile(cardDirName, this.firmwareInfoFileName));
            FirmwareVersionProtocol.FirmwareInfo info = new FirmwareVersionProtocol.FirmwareInfo(firmwareInfo);
            FirmwareInfo firmwareInfoImp = new FirmwareInfoAdapter(info);
            List<BlockManager.CacheBlock> blocks = fileSystem.createSettingRegion(pageRegion).getBlocks();

            // An explicit iterator lets blocks whose setting bytes fail to parse be removed during
            // the loop, so the card keeps only the blocks that parsed.
            for (Iterator<BlockManager.CacheBlock> iterator = blocks.iterator(); iterator.hasNext(); ) {
                BlockManager.CacheBlock block = iterator.next();
                File settingFile = this.getCardFile(cardDirName, ByteUtils.toHexString(ByteUtils.toUtf16Bytes(block.getPage().getFileName())));
                byte[] btSetting = FileUtils.readFile(settingFile);
                try {
                    ThSetting2 thSetting = new ThSetting2(block.getPage().getByteLength(), btSetting);
                    block.setSetting(thSetting);
                } catch (DataFormatException e) {
                    iterator.remove();
                    e.printStackTrace();
                }
            }
            if (blocks.size() == 0) {
                return null;
            }

            TagId cardIdentifier = new TagId(tagId);

            CardImpl cardImp = new CardImpl(fileSystem, cardIdentifier, Uri.parse(uri.toString()));
            cardImp.setFirmwareInfo(firmwareInfoImp);

            // A directory whose name differs from the identifier's string form is renamed to it,
            // which lets findCard's exact name match find it later; the card is returned whether
            // or not the rename succeeds.
            if (!dirCard.getName().equals(cardIdentifier.toString())) {

                File dst = new File(dirCard.getParent() + "/" + cardIdentifier.toString());
                boolean isRename = dirCard.renameTo(dst);
                SdkLog.error("isRename= " + isRename + "File path= " + dst.getPath());

            }

            return cardImp;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * True only when the directory directly contains both the boot region and the page region
     * files as plain files; a plain file or unlistable directory gives false.
     */
    public boolean isCardDir(File dir) {
        boolean isCardDir = false;
        if (dir.isDirectory()) {
            boolean isHasBootRegion = false;
            boolean isHasSaRegion = false;
            File[] files = dir.listFiles();
            if (ObjectUtils.isNull(files)) {
                return isCardDir;
            }

            for (File file : files) {
                if (!file.isDirectory() && ObjectUtils.equalsNullSafe(file.getName(), this.bootRegionFileName)) {
                    isHasBootRegion = true;
                }
                if (!file.isDirectory() && ObjectUtils.equalsNullSafe(file.getName(), this.saRegionFileName)) {
                    isHasSaRegion = true;
                }
            }
            if (isHasBootRegion && isHasSaRegion) {
                isCardDir = true;
            }
        }
        return isCardDir;
    }


    /**
     * Both lookups go through FileUtils.getOrCreateDir and getOrCreateFile on each call, so merely
     * asking for a card's path touches the file system.
     */
    public File getCardDir(String cardId) {
        return FileUtils.getOrCreateDir(this.getSdkDir(), cardId);
    }

    public File getCardFile(String cardId, String fileName) throws IOException {
        return FileUtils.getOrCreateFile(getCardDir(cardId), fileName);
    }

    /**
     * Returns false without writing when the file is null or absent, so callers depend on
     * getCardFile having produced an existing file; otherwise returns FileUtils.writeFile's
     * result.
     */
    public boolean writeFile(File file, byte[] content, boolean append) {
        boolean isSuccess = false;
        if (ObjectUtils.isNull(file) || !file.exists()) {
            return isSuccess;
        }
        isSuccess = FileUtils.writeFile(file, content, append);
        return isSuccess;
    }

    /**
     * Loads every entry of the SDK directory, which reparses all cached files and may rename
     * directories; entries loadCard rejects are skipped, so the list can be empty.
     */
    public List<DeviceCard> listCards() {
        File[] cards = getSdkDir().listFiles();
        List<DeviceCard> nfcCards = new ArrayList<DeviceCard>();
        if (!ObjectUtils.isNull(cards)) {
            for (int i = 0; i < cards.length; i++) {
                CardImpl card = loadCard(cards[i]);
                if (ObjectUtils.isNotNull(card)) {
                    nfcCards.add(card);
                }
            }
        }

        return nfcCards;
    }

    /**
     * Compares directory names exactly with cardId and loads only the first match; null when
     * nothing matches or loadCard rejects the directory.
     */
    public DeviceCard findCard(String cardId) {
        CardImpl card = null;
        File[] filedirs = getSdkDir().listFiles();
        if (ObjectUtils.isNull(filedirs) || ObjectUtils.isZero(filedirs.length)) {
            return card;

        }
        for (File filedir : filedirs) {
            if (filedir.getName().equals(cardId)) {
                card = loadCard(filedir);
                break;
            }
        }
        return card;
    }

}
