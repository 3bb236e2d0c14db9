/*
 * Reads a scene resource: the image table first, then each panel from its own length-prefixed byte
 * block, which an EntryPanel reads. close and open drop the images and later read them again from
 * the same path while the panels stay, so open needs an earlier load. load releases the previous
 * panels first.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 界面场景文件：先是图片表，再是各面板。
 * 格式：s16 图片数, 每张 UTF 路径（"" 为无）；s16 面板数, 每个面板 s32 字节数 + 面板记录。
 */
public class SceneLoader {
    /**
     * 面板读取时按下标取图，所以要先于面板读入；三个场景共用，每次 load 覆盖。
     */
    public static Image[] images;
    public EntryPanel[] panels;
    private GameMain owner;
    private String path;

    public SceneLoader(GameMain owner) {
        this.owner = owner;
    }

    public void load(String path) {
        // The old panels free their resources before the fields are replaced.
        release();
        this.path = path;
        try {
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            readImages(in);
            panels = new EntryPanel[in.readShort()];
            for (int i = 0; i < panels.length; i++) {
                // 每个面板带长度前缀，面板读坏时不会错开后面的面板。
                byte[] record = new byte[in.readInt()];
                in.readFully(record);
                panels[i] = new EntryPanel(owner);
                panels[i].load(new DataInputStream(new java.io.ByteArrayInputStream(record)));
            }
            in.close();
        } catch (IOException ex) {
        }
    }

    private void readImages(DataInputStream in) throws IOException {
        images = new Image[in.readShort()];
        for (int i = 0; i < images.length; i++) {
            String image = in.readUTF();
            // An empty path keeps a null entry, so the indexes of later images still line up.
            images[i] = image.equals("") ? null : BattleUtil.loadImage(0, image);
        }
    }

    public void release() {
        // The null test on each pass lets release run before any load, while panels is still null.
        for (int i = 0; panels != null && i < panels.length; i++) {
            panels[i].releaseResources();
        }
        panels = null;
    }

    /**
     * 放掉面板的图片。
     */
    public void close() {
        for (int i = 0; i < panels.length; i++) {
            panels[i].clearImages();
        }
    }

    /**
     * 重新读入本文件的图片并交还给面板。
     */
    public void open() {
        try {
            // Only the image table is read again; the panel records after it stay unread and the
            // existing panels keep their data.
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            readImages(in);
            in.close();
        } catch (IOException ex) {
        }
        for (int i = 0; i < panels.length; i++) {
            panels[i].rebuildImages();
        }
    }
}
