package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MusicPlayer {
    private Player player;

    /**
     * idx is ignored; every instance loads /swc.mid and loops it forever (loop count -1). Errors
     * are only logged, which leaves player null.
     */
    public MusicPlayer(int idx) {
        try {
            player = Manager.createPlayer(
                    "".getClass().getResourceAsStream("/swc.mid"),
                    "audio/midi");
            player.realize();
            player.setLoopCount(-1);
            player.prefetch();
        } catch (Exception e) {
            System.out.println("new music error" + e);
        }
    }

    public final void play() {
        try {
            if (player != null) {
                if (player.getState() != Player.STARTED) {
                    player.start();
                }
            }
        } catch (Exception e) {
            System.out.println("startMusic");
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                // Rewinds so the next play() starts from the beginning.
                player.setMediaTime(0);
            }
        } catch (MediaException e) {
            System.out.println("stopMusic");
        }
    }

    public final void setVolume(int volume) {
        // Like the other methods, this does nothing once the player failed to load or was released.
        if (player == null) {
            return;
        }
        VolumeControl vc = (VolumeControl) (player
                .getControl("VolumeControl"));
        vc.setLevel(volume);
    }

    public final void release() {
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }

                player.deallocate();
                player.close();
                // Cleared so later play() or stop() calls do nothing instead of using a closed
                // player.
                player = null;
            }
        } catch (Exception e) {
            System.out.println("deallocate");
        }
    }

    public MusicPlayer() {
    }


    /**
     * 创建RMS
     * @param prefix String
     * @param contact String
     * @param ext String
     * @return RecordStore
     */

    public static RecordStore openStore(String prefix, String contact, String ext, String serverName, int version) {
        // The store name is "dcn" + prefix + contact + ext + version, with ext replaced by "00"
        // when empty; serverName plays no part in it.
        RecordStore store = null;
        // Returns null on any failure, and callers have to check for that.
        try {
            int versionNo = version;
            String pngType = serverName;
            String cpName = ext;
            String userName = contact;
            String scriptName = prefix;

            if (cpName == null || cpName.length() == 0) {
                cpName = "00";
            }
            if (pngType != null) {
                int len = pngType.length();
            }

            StringBuffer sb = new StringBuffer();
            sb.append("dcn").append(scriptName).append(userName).append(cpName).append(versionNo);

            store = RecordStore.openRecordStore(sb.toString(),
                    true, RecordStore.AUTHMODE_ANY, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return store;
    }

    /**
     * 读取计费信息
     * @return SmsInfo
     */
    public static SmsInfo loadInfo(String prefix, String contact, String ext, String serverName, int version) {
        RecordStore store = openStore(prefix, contact, ext, serverName, version);
        if (store == null) {
            return null;
        }
        try {
            if (store.getNumRecords() == 0) {
                return null;
            }
            // Only record 1 is read or written; the store holds one record at most.
            byte data[] = new byte[store.getRecordSize(1)];
            int len = store.getRecord(1, data, 0);
            ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, len);
            DataInputStream in = new DataInputStream(bais);
            SmsInfo info = new SmsInfo();
            info.version = in.readInt();
            // The body fields are read only when the stored version is below the given version and
            // there is more than the 4-byte header, which is the same condition under which
            // saveInfo writes them.
            if (info.version < version && data.length > 4) {
                info.unitPrice = in.readInt();
                info.chargeNumber = in.readUTF();
                info.chargeContent = in.readUTF();
                info.chargeTip = in.readUTF();
                info.chargeCount = in.readInt();
                info.freeNumber = in.readUTF();
                info.freeContent = in.readUTF();
                info.enabled = in.readBoolean();
                info.status = in.readInt();
                info.timestamp = in.readLong();
            }
            bais.close();
            in.close();
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存计费信息
     * @param info SmsInfo
     */
    public static void saveInfo(SmsInfo info, String prefix, String contact, String ext, String serverName, int version) {
        RecordStore store = openStore(prefix, contact, ext, serverName, version);
        if (store == null) {
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(info.version);
            if (info.version < version) {
                out.writeInt(info.unitPrice);
                out.writeUTF(info.chargeNumber);
                out.writeUTF(info.chargeContent);
                out.writeUTF(info.chargeTip);
                out.writeInt(info.chargeCount);
                out.writeUTF(info.freeNumber);
                out.writeUTF(info.freeContent);
                out.writeBoolean(info.enabled);
                out.writeInt(info.status);
                out.writeLong(info.timestamp);
            }
            byte data[] = baos.toByteArray();
            // The first save adds record 1; after that the record is overwritten in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }


}
