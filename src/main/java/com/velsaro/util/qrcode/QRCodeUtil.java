/*
 * Renders text as a 300 by 300 pixel black-on-white QR code image and, when the logo file can be
 * read, draws the logo scaled into the centre.
 */
package com.velsaro.util.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 二维码
 */
public class QRCodeUtil {

    private static final int SIZE = 300;

    /**
     * 生成中间带 logo 的二维码，logo 读取失败时为普通二维码
     * @param content     二维码内容
     * @param logoPath    logo路径
     * @return            BufferedImage
     */
    public static BufferedImage encodeImgLogo(String content, String logoPath) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        /* 最高容错，中间覆盖 logo 后仍可扫描 */
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A one-module quiet zone instead of ZXing's default of four lets the code fill more of
        // the image.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
        } catch (WriterException e) {
            // An encoding failure, such as content too long for a QR code at level H, becomes an
            // unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < SIZE; x++)
            for (int y = 0; y < SIZE; y++)
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        Image logo;
        try {
            logo = ImageIO.read(new File(logoPath));
        } catch (IOException e) {
            return image;
        }
        // ImageIO.read gives null for a file in no readable image format, and that case also
        // returns the plain code.
        if (logo != null) {
            // The logo takes a fifth of the side, 300 / 5 = 60 pixels, drawn at (300 - 60) / 2 =
            // 120 on both axes. It covers the central 60 by 60 square that level H correction lets
            // a reader recover.
            int logoSize = SIZE / 5, offset = (SIZE - logoSize) / 2;
            Graphics2D graphics = image.createGraphics();
            graphics.drawImage(logo, offset, offset, logoSize, logoSize, null);
            graphics.dispose();
        }
        return image;
    }
}
