package elements;

import javax.microedition.lcdui.Image;

/**
 * The images the field and the battle share: the raw bytes are loaded with the field's data,
 * the images are decoded when a battle is entered.
 */
public final class SpriteSet {

    /**
     * Each byte field feeds the Image after it; the Image stays null until a battle decodes it.
     */
    public byte[] numberData;
    public Image numberImage;
    public byte[] barData;
    public Image barImage;
    public byte[] rageBarData;
    public Image rageBarImage;
    public byte[] hpFrameData;
    public Image hpFrameImage;
    public byte[] mpFrameData;
    public Image mpFrameImage;
    public byte[] cursorData;
    public Image cursorImage;
    public byte[] itemIconData;
    public Image itemIcons;
    public byte[] digitData;
    public Image digitImage;
}
