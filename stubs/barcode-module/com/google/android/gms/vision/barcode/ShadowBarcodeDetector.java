/*
 * Stand-in for the barcode module of Google Play services, which is not on this machine: a
 * Robolectric shadow of BarcodeDetector#detect(Frame) that decodes the frame's luminance
 * with ZXing.
 */
package com.google.android.gms.vision.barcode;

import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(BarcodeDetector.class)
public class ShadowBarcodeDetector {

    @Implementation
    protected SparseArray<Barcode> detect(Frame frame) {
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer image = frame.getGrayscaleImageData().duplicate();
        byte[] luminance = new byte[image.remaining()];
        image.get(luminance);

        SparseArray<Barcode> barcodes = new SparseArray<>();
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))));
            Barcode barcode = new Barcode();
            barcode.rawValue = result.getText();
            barcode.displayValue = result.getText();
            barcodes.append(0, barcode);
        } catch (NotFoundException e) {
            // No code in this frame.
        }
        return barcodes;
    }
}
