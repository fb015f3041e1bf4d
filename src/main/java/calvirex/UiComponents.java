/*
 * Builds screen components as string-keyed Hashtables and paints them onto an MIDP Graphics
 * context. The build* methods fill in keys such as type, body, startx, width, valign, fontcolor
 * and isclick. The paint* methods read those keys back, turn them into pixel offsets and return a
 * small Object[] that describes the hit area. Numbers are sometimes stored as Integer and
 * sometimes as String, and every painter reads them through toString() and Integer.parseInt so
 * that either form works. A component from buildProgressBar has no msgtype key, so setMessageBody
 * must run on it before paintMessageBox reads it.
 */
package calvirex;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, and the component maps hold all of the state. Throughout, a colour of -1
 * (the default brodercolor) tells fillBox and drawBox to draw nothing. The int[] theme arrays
 * passed to the painters are read by fixed index, so callers must supply arrays long enough for
 * the highest index used (20).
 */
public final class UiComponents {

    // Embedded PNG images used by the UI.
    private static final byte[] defaultIconBytes = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
            0, 13, 73, 72, 68, 82, 0, 0, 0, 88,
            0, 0, 0, 22, 4, 3, 0, 0, 0, -74,
            -23, 70, 27, 0, 0, 0, 3, 115, 66, 73,
            84, 8, 8, 8, -37, -31, 79, -32, 0, 0,
            0, 48, 80, 76, 84, 69, -37, 98, 11, -100,
            -59, -29, 111, -88, -46, -54, -32, -16, -1, -100,
            80, -1, -1, -1, -93, -57, -31, -74, -44, -22,
            -1, -118, 25, -21, -13, -7, -1, -37, -65, -1,
            115, 14, -1, -79, 101, -1, -74, 125, -60, -36,
            -18, -1, -117, 52, -40, 84, -11, -81, 0, 0,
            0, 9, 112, 72, 89, 115, 0, 0, 11, 18,
            0, 0, 11, 18, 1, -46, -35, 126, -4, 0,
            0, 0, 28, 116, 69, 88, 116, 83, 111, 102,
            116, 119, 97, 114, 101, 0, 65, 100, 111, 98,
            101, 32, 70, 105, 114, 101, 119, 111, 114, 107,
            115, 32, 67, 83, 53, 113, -75, -29, 54, 0,
            0, 0, 22, 116, 69, 88, 116, 67, 114, 101,
            97, 116, 105, 111, 110, 32, 84, 105, 109, 101,
            0, 48, 56, 47, 50, 54, 47, 49, 48, 107,
            -126, -108, -6, 0, 0, 1, -38, 73, 68, 65,
            84, 40, -111, -75, -46, 49, -117, -44, 64, 20,
            7, -16, -108, -62, 22, -14, 8, 33, -92, 89,
            -48, 111, 16, 66, -78, -92, -39, 106, 123, 9,
            -61, 127, -77, -17, -68, 61, 73, 33, -117, -115,
            48, 44, 49, -40, -97, -80, 120, 119, -56, -78,
            12, 33, 31, 96, -85, 107, 79, 80, -29, 97,
            99, 105, 43, -40, 88, 88, 88, -20, 103, -80,
            -15, 77, -52, -83, -57, 21, 119, -123, -8, -118,
            -127, -52, -4, 102, -26, -67, -52, 115, -66, 92,
            -117, 69, 117, 123, 56, -17, 86, -5, 56, 45,
            -24, -10, -8, 39, -68, -44, 126, 37, -45, -2,
            -120, -122, 81, 84, -8, 85, -91, 105, 56, -90,
            -31, -120, 40, -46, 127, -15, -101, 73, -121, 77,
            -24, 41, 119, 67, -82, 34, 3, 76, 99, 32,
            31, 7, 76, -127, 34, 66, 40, -8, -43, 108,
            117, 54, 95, -99, 25, -52, 4, -5, -48, -98,
            26, -30, 121, -61, 53, 71, 105, -66, 51, -100,
            -32, 25, -5, 64, 10, 64, 93, -31, -19, 124,
            -14, -19, -108, 40, 96, 57, 12, 88, -54, 10,
            -17, 118, 57, 121, 25, -59, -23, 77, 124, 124,
            32, -103, 28, 19, -59, 71, 22, -53, -91, -90,
            -26, -72, 59, -71, -2, -55, 76, 94, -97, -58,
            -67, 14, -65, 62, -20, -15, -102, -30, 76, 10,
            116, 81, 89, 44, 59, 21, -72, -53, -71, -62,
            72, -9, 88, -122, 14, -89, 76, 102, 109, 66,
            -118, 113, 100, -15, 34, -50, 124, -74, 5, 34,
            -110, 11, 115, 103, -16, -10, 113, 123, 57, -105,
            -95, 109, 47, -28, -60, 63, -40, -59, 70, 89,
            92, -106, -103, 54, 82, -96, -63, -72, 105, -52,
            30, -49, -10, 24, -95, -59, -36, -29, 124, 45,
            5, -54, 103, -111, 38, -15, -76, -57, 31, 14,
            45, 126, -80, -57, -91, 98, 54, 22, -85, -23,
            50, -27, -59, 78, -119, 71, -24, 12, -60, -67,
            127, -14, 17, -65, 122, 44, 127, 90, 114, -10,
            20, 71, 104, 18, -63, -71, 36, 27, 6, -54,
            83, 6, -123, 51, -72, -64, -25, -19, 121, -69,
            -99, 127, 63, -17, -80, -117, -62, -30, -100, 94,
            -126, 73, -46, -88, 27, -125, 31, -126, -77, 88,
            -111, 51, 104, -65, -30, -32, -92, -67, 4, 102,
            61, 38, -77, -47, 94, -18, -93, 70, 85, -106,
            83, 45, 15, 69, -79, 10, 24, -48, -126, -37,
            -55, -119, 77, -8, 81, -5, -55, 98, -69, -124,
            80, 48, 23, 80, -27, -45, -52, -66, 42, 65,
            -10, 50, -42, 22, 95, -123, 96, 63, -79, 61,
            22, 105, 55, 33, 77, -53, 17, -71, 33, -39,
            -82, -109, -114, -13, -75, -1, -30, 6, -66, -93,
            -97, -1, 31, -66, 22, -9, 31, -34, 17, -65,
            1, -95, -18, 52, -106, -52, -74, 18, -91, 0,
            0, 0, 0, 73, 69, 78, 68, -82, 66, 96,
            -126
    };

    /**
     * Decoded on each call to createAltIcon; the bytes go to Image.createImage unchanged.
     */
    private static final byte[] altIconBytes = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
            0, 13, 73, 72, 68, 82, 0, 0, 0, 16,
            0, 0, 0, 16, 4, 3, 0, 0, 0, -19,
            -35, -30, 82, 0, 0, 0, 3, 115, 66, 73,
            84, 8, 8, 8, -37, -31, 79, -32, 0, 0,
            0, 48, 80, 76, 84, 69, -48, 49, 45, -22,
            -40, -40, -4, 112, 108, -26, 111, 111, -34, -110,
            -112, -6, 79, 74, -1, -1, -1, -18, 65, 43,
            -50, -66, -66, -8, -11, -11, -3, -127, 125, -21,
            73, 69, -5, -84, -84, -7, -28, -29, -3, -103,
            -108, -9, 107, 93, -20, -92, -98, -3, 0, 0,
            0, 9, 112, 72, 89, 115, 0, 0, 11, 18,
            0, 0, 11, 18, 1, -46, -35, 126, -4, 0,
            0, 0, 28, 116, 69, 88, 116, 83, 111, 102,
            116, 119, 97, 114, 101, 0, 65, 100, 111, 98,
            101, 32, 70, 105, 114, 101, 119, 111, 114, 107,
            115, 32, 67, 83, 53, 113, -75, -29, 54, 0,
            0, 0, 22, 116, 69, 88, 116, 67, 114, 101,
            97, 116, 105, 111, 110, 32, 84, 105, 109, 101,
            0, 48, 56, 47, 50, 54, 47, 49, 48, 107,
            -126, -108, -6, 0, 0, 0, -127, 73, 68, 65,
            84, 8, -103, 99, 72, -125, 2, -122, -52, -91,
            81, -41, 114, -105, 70, 77, 99, -104, 26, -92,
            26, 123, 53, 106, 105, 36, -61, -45, 53, -25,
            -126, -12, -49, -100, -117, 99, -120, 127, -9, 110,
            -3, -65, 119, -17, 84, 25, -118, 86, -127, -127,
            58, 67, -47, 127, 48, -8, -50, -80, 31, -62,
            -8, -51, 112, 90, 53, 20, 8, -126, -10, 48,
            100, 111, -118, -34, -67, 123, -73, -10, 54, -122,
            92, 110, -19, -14, -14, -94, 13, -41, 24, -46,
            46, 108, 10, 47, -43, 102, 76, 99, 72, -53,
            -35, -16, 73, -119, -5, 26, -112, -111, 121, -103,
            123, -125, -19, 52, 32, 99, -94, -124, 3, 75,
            -29, 77, 32, 3, 10, 0, -76, -59, 69, -42,
            -91, 97, -74, 65, 0, 0, 0, 0, 73, 69,
            78, 68, -82, 66, 96, -126
    };

    /**
     * Decoded again on every paintCheckBox call whose ischeck value is "y", so each repaint of a
     * checked box creates a new Image.
     */
    private static final byte[] checkMarkBytes = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
            0, 13, 73, 72, 68, 82, 0, 0, 0, 13,
            0, 0, 0, 13, 8, 2, 0, 0, 0, -3,
            -119, 115, 43, 0, 0, 0, 3, 115, 66, 73,
            84, 8, 8, 8, -37, -31, 79, -32, 0, 0,
            0, 9, 112, 72, 89, 115, 0, 0, 11, 18,
            0, 0, 11, 18, 1, -46, -35, 126, -4, 0,
            0, 0, 22, 116, 69, 88, 116, 67, 114, 101,
            97, 116, 105, 111, 110, 32, 84, 105, 109, 101,
            0, 48, 57, 47, 48, 49, 47, 49, 48, 42,
            -30, -12, -105, 0, 0, 0, 28, 116, 69, 88,
            116, 83, 111, 102, 116, 119, 97, 114, 101, 0,
            65, 100, 111, 98, 101, 32, 70, 105, 114, 101,
            119, 111, 114, 107, 115, 32, 67, 83, 53, 113,
            -75, -29, 54, 0, 0, 0, -85, 73, 68, 65,
            84, 40, -111, 99, -36, 123, -3, 61, 3, 17,
            -128, -119, -96, -118, -123, 83, 58, 8, -85, -21,
            -84, -52, 82, -47, -44, 37, -96, -82, -77, 50,
            -21, -27, -45, 71, -42, -50, -34, 12, 12, 12,
            44, 120, 20, -19, -38, -80, 124, -23, -98, -117,
            -8, -36, 7, 81, 20, -105, 93, 46, 33, 45,
            -121, 83, 29, 68, -111, -72, -108, 108, 112, 124,
            38, 92, -112, 5, 34, 113, -15, -44, 17, 9,
            105, 57, 125, 51, -101, -69, 55, 46, 31, -35,
            -69, -115, -127, -127, 33, -69, -86, -99, -121, -105,
            31, -82, -114, 17, 18, 126, 59, -41, 47, -21,
            -86, -54, -122, -117, -22, -101, 90, -9, 45, -38,
            -126, 108, 9, 35, 60, -100, -17, -36, -72, 92,
            20, -25, -13, -11, -13, 39, 6, 6, -122, -91,
            123, 46, -62, 93, -122, -18, 62, 21, 13, -35,
            101, 123, 47, 41, 107, -24, 32, 59, 31, -117,
            121, -8, 1, -31, 120, -125, 0, 0, -106, 19,
            65, 25, -25, 68, 28, 19, 0, 0, 0, 0,
            73, 69, 78, 68, -82, 66, 96, -126
    };

    /**
     * Drawn by paintMessageBox for any msgtype other than "alert" and "ok".
     */
    private static final byte[] infoIconBytes = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
            0, 13, 73, 72, 68, 82, 0, 0, 0, 16,
            0, 0, 0, 16, 4, 3, 0, 0, 0, -19,
            -35, -30, 82, 0, 0, 0, 3, 115, 66, 73,
            84, 8, 8, 8, -37, -31, 79, -32, 0, 0,
            0, 48, 80, 76, 84, 69, 0, -118, -56, -59,
            -50, -48, 117, -82, -56, 2, -81, -31, 0, -61,
            -16, 53, -95, -49, -1, -1, -1, 19, 117, -95,
            47, -41, -7, 116, -56, -23, -18, -18, -18, 55,
            -76, -27, -29, -29, -29, 13, -128, -76, 0, -105,
            -47, 1, -50, -8, -86, 117, 41, 103, 0, 0,
            0, 9, 112, 72, 89, 115, 0, 0, 11, 18,
            0, 0, 11, 18, 1, -46, -35, 126, -4, 0,
            0, 0, 28, 116, 69, 88, 116, 83, 111, 102,
            116, 119, 97, 114, 101, 0, 65, 100, 111, 98,
            101, 32, 70, 105, 114, 101, 119, 111, 114, 107,
            115, 32, 67, 83, 53, 113, -75, -29, 54, 0,
            0, 0, 22, 116, 69, 88, 116, 67, 114, 101,
            97, 116, 105, 111, 110, 32, 84, 105, 109, 101,
            0, 48, 56, 47, 50, 54, 47, 49, 48, 107,
            -126, -108, -6, 0, 0, 0, 121, 73, 68, 65,
            84, 8, -103, 99, 72, 75, 91, -71, -39, 122,
            86, 90, 26, 67, 90, -90, -55, -1, -1, -50,
            -45, -128, -116, -55, -1, 127, -12, -1, -73, 76,
            99, -56, -76, 7, -46, -1, 63, 79, 99, 88,
            -25, -46, -17, 2, 4, -81, 24, 38, 123, -128,
            104, 23, 75, -122, 96, 11, 99, 16, 48, 101,
            -72, 108, -100, 102, -106, -100, 102, 108, -117, 96,
            -60, -67, 3, -125, -89, 12, 10, 16, 6, 19,
            -61, 89, 6, 48, -72, -61, -112, 116, 1, 68,
            -13, -86, 49, -92, -23, -126, 24, -105, -128, 118,
            45, -86, -67, -64, 112, 93, 103, 25, 67, -38,
            26, -95, -14, 114, 69, -103, 101, 0, 49, 45,
            56, -114, -47, -124, 100, -40, 0, 0, 0, 0,
            73, 69, 78, 68, -82, 66, 96, -126
    };

    /**
     * Drawn by paintMessageBox when msgtype equals "alert", decoded on every such paint.
     */
    private static final byte[] alertIconBytes = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
            0, 13, 73, 72, 68, 82, 0, 0, 0, 16,
            0, 0, 0, 16, 4, 3, 0, 0, 0, -19,
            -35, -30, 82, 0, 0, 0, 3, 115, 66, 73,
            84, 8, 8, 8, -37, -31, 79, -32, 0, 0,
            0, 48, 80, 76, 84, 69, -77, 39, 39, -25,
            -25, -25, -63, 107, 107, -33, 79, 79, -40, -98,
            -98, -51, 36, 36, -1, -1, -1, -23, 110, 110,
            -69, 15, 15, -38, 53, 53, -8, 88, 88, -39,
            -122, -122, -19, -86, -86, -19, 76, 76, -10, 106,
            106, -14, -14, -14, -30, -68, 49, 79, 0, 0,
            0, 9, 112, 72, 89, 115, 0, 0, 11, 18,
            0, 0, 11, 18, 1, -46, -35, 126, -4, 0,
            0, 0, 28, 116, 69, 88, 116, 83, 111, 102,
            116, 119, 97, 114, 101, 0, 65, 100, 111, 98,
            101, 32, 70, 105, 114, 101, 119, 111, 114, 107,
            115, 32, 67, 83, 53, 113, -75, -29, 54, 0,
            0, 0, 22, 116, 69, 88, 116, 67, 114, 101,
            97, 116, 105, 111, 110, 32, 84, 105, 109, 101,
            0, 48, 56, 47, 50, 54, 47, 49, 48, 107,
            -126, -108, -6, 0, 0, 0, -113, 73, 68, 65,
            84, 8, -103, 99, 72, 75, -5, -77, -67, -6,
            124, 90, 26, 67, 90, 78, -35, -86, 85, -49,
            -113, 1, 25, -25, -42, -67, 91, -75, -22, 77,
            26, 67, 78, 21, -112, 94, -75, -22, 24, -125,
            -8, -67, -76, -69, -41, 114, -17, 22, 50, 28,
            54, 78, -53, 77, -53, -67, 107, -61, 80, 108,
            57, 45, 45, 109, -26, -52, -23, 12, -106, 51,
            103, -90, 101, -50, -100, 57, -103, -63, 52, 52,
            44, 45, 45, 52, 52, -104, 65, 53, 52, 45,
            53, 45, 53, 52, -120, -63, 33, 52, 45, 52,
            44, 53, 52, -124, 65, -96, 3, 12, 24, 25,
            -78, 57, 64, 116, -61, 54, -122, -76, 13, 32,
            6, 55, -48, -82, -33, 64, -95, 6, -59, -1,
            12, -7, -126, 78, 12, 12, 42, -126, -14, 0,
            -16, -29, 60, 77, 72, -118, -64, -77, 0, 0,
            0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };

    /**
     * Decoded through createOkIcon and drawn by paintMessageBox when msgtype equals "ok".
     */
    private static final byte[] okIconBytes = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
            0, 13, 73, 72, 68, 82, 0, 0, 0, 16,
            0, 0, 0, 16, 4, 3, 0, 0, 0, -19,
            -35, -30, 82, 0, 0, 0, 3, 115, 66, 73,
            84, 8, 8, 8, -37, -31, 79, -32, 0, 0,
            0, 48, 80, 76, 84, 69, 47, -88, 0, -41,
            -41, -41, -121, -25, 0, -113, -52, 123, 109, -75,
            94, 116, -39, 0, -1, -1, -1, -88, -20, 46,
            81, -64, 0, -105, -13, 0, 117, -58, 38, -78,
            -31, 112, 68, -74, 0, -26, -17, -34, -18, -18,
            -18, -70, -22, 104, 81, 45, -54, 72, 0, 0,
            0, 9, 112, 72, 89, 115, 0, 0, 11, 18,
            0, 0, 11, 18, 1, -46, -35, 126, -4, 0,
            0, 0, 28, 116, 69, 88, 116, 83, 111, 102,
            116, 119, 97, 114, 101, 0, 65, 100, 111, 98,
            101, 32, 70, 105, 114, 101, 119, 111, 114, 107,
            115, 32, 67, 83, 53, 113, -75, -29, 54, 0,
            0, 0, 22, 116, 69, 88, 116, 67, 114, 101,
            97, 116, 105, 111, 110, 32, 84, 105, 109, 101,
            0, 48, 56, 47, 50, 54, 47, 49, 48, 107,
            -126, -108, -6, 0, 0, 0, -114, 73, 68, 65,
            84, 8, -103, 99, 72, 75, -69, 93, 26, -66,
            55, 45, -115, 33, 45, 91, 115, -26, -52, 73,
            -37, -128, -116, 77, 51, -89, 87, -50, -44, 78,
            99, -56, -42, 4, -46, 64, 33, -122, -85, -102,
            63, 103, 2, 65, 44, -61, 86, -11, 73, 74,
            74, 106, 74, -47, 12, 75, -43, -107, -108, -108,
            -46, -110, -94, 24, 90, 67, 83, 67, -61, -46,
            66, 35, 24, 90, -127, 100, 90, 42, -112, -79,
            -94, 35, 45, 45, 45, 52, -76, -117, -63, -94,
            -93, 45, 45, -93, -93, -93, -103, -31, 66, 71,
            71, 90, 71, 71, 7, 47, 67, 50, -49, 25,
            32, 56, 96, -58, -112, -26, 0, 98, -80, 0,
            -19, 122, -62, -64, 115, -128, -63, -9, 25, 67,
            -38, 67, 17, 6, 6, 71, -39, 103, 0, 94,
            -43, 57, 49, -109, 38, 12, 70, 0, 0, 0,
            0, 73, 69, 78, 68, -82, 66, 96, -126
    };

    /**
     * Used for the footer text and to vertically centre both footer labels.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Used for the footer labels, for list-menu items and for measuring list-menu widths.
     */
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * The alignment constants are compared by reference in alignOffsetV and alignOffsetH. A
     * component must therefore hold these exact String objects (or the same interned literal) for
     * top, bottom, left or right to take effect. Any other string, including an equal copy built
     * at run time, falls through to centring.
     */
    public static String valignTop = "0";
    public static String valignMiddle = "1";
    public static String valignBottom = "2";
    /**
     * Left and centre are public for callers, while alignRight is only reachable inside this
     * class. No builder shown passes alignRight, so right-aligned text only occurs if a caller
     * stores this object in a component some other way.
     */
    public static String alignLeft = "3";
    public static String alignCenter = "4";
    private static String alignRight = "5";

    /**
     * Each call decodes the embedded bytes into a new Image. Callers that paint often should keep
     * the result rather than call this again.
     */
    public static Image createDefaultIcon() {
        return Image.createImage(defaultIconBytes, 0, defaultIconBytes.length);
    }

    public static Image createAltIcon() {
        return Image.createImage(altIconBytes, 0, altIconBytes.length);
    }

    public static Image createOkIcon() {
        return Image.createImage(okIconBytes, 0, okIconBytes.length);
    }

    /**
     * A panel carries no type key. It wraps a Vector of child components and records the size,
     * background colour, click flag and function strings as given. brodercolor is always -1, so no
     * border is painted for the panel itself.
     */
    public static Hashtable buildPanel(Vector body, int width, int height, int bgColor, String isClick, String function, String funStr) {
        Hashtable component = new Hashtable();
        component.put("body", body);
        component.put("width", new Integer(width));
        component.put("height", new Integer(height));
        component.put("bgcolor", new Integer(bgColor));
        component.put("brodercolor", new Integer(-1));
        component.put("isclick", isClick);
        component.put("function", function);
        component.put("funstr", funStr);
        return component;
    }

    /**
     * Type "2" marks an image item; paintImageItem later reads body as an Image, startx, valign
     * and brodercolor. The border defaults to -1, so no outline is drawn unless a caller
     * overwrites brodercolor. The title, function, funstr and isclick values are stored, but
     * paintImageItem does not read them.
     */
    public static Hashtable buildImageItem(String isClick, Image body, int startx, String function, String funStr, String valign, String title) {
        Hashtable component = new Hashtable();
        component.put("type", "2");
        component.put("isclick", isClick);
        component.put("body", body);
        component.put("startx", new Integer(startx));
        component.put("function", function);
        component.put("funstr", funStr);
        component.put("valign", valign);
        component.put("title", title);
        component.put("brodercolor", new Integer(-1));
        return component;
    }

    /**
     * Starts from a text item, with startx 5 and centre alignment, then switches type to "3".
     * width and height are replaced by Integers, overriding the String "0" that buildTextItem
     * stored. maxsize is fixed at 60. isshow is read by paintInputField, where the identical "n"
     * literal masks the text with asterisks.
     */
    public static Hashtable buildPasswordField(String isClick, String body, String function, String funStr, String valign, String title, Font fonttype, int fontcolor, int bgcolor, int brodercolor, int width, int height, String isShow) {
        Hashtable component = buildTextItem(isClick, body, 5, function, funStr, valign, title, fonttype, fontcolor, bgcolor, brodercolor, alignCenter, 0);
        component.put("type", "3");
        component.put("width", new Integer(width));
        component.put("height", new Integer(height));
        component.put("maxsize", new Integer(60));
        component.put("isshow", isShow);
        return component;
    }

    /**
     * Reuses the text-item keys, then marks type "6" and fixes the box at 14×14 pixels. Any
     * ischeck that is null, empty or longer than one character is normalised to "n", so
     * paintCheckBox can always call toString() on it. A one-character value is stored as given,
     * but only the "y" literal draws the tick.
     */
    public static Hashtable buildCheckBox(String isClick, String body, String function, String funStr, String valign, String title, Font fonttype, int fontcolor, int bgcolor, int brodercolor, String ischeck) {
        Hashtable textItem = buildTextItem(isClick, body, 5, function, funStr, valign, title, fonttype, fontcolor, bgcolor, brodercolor, alignCenter, 0);
        textItem.put("type", "6");
        textItem.put("width", new Integer(14));
        textItem.put("height", new Integer(14));
        if (ischeck != null && ischeck.length() == 1) {
            textItem.put("ischeck", ischeck);
        } else {
            textItem.put("ischeck", "n");
        }
        return textItem;
    }

    /**
     * Type "5" marks an empty rectangle pinned at startx 0. paintRectItem fills it with bgColor
     * and skips the outline because brodercolor is -1. Passing -1 as bgColor makes the spacer
     * fully invisible, so it only takes up space.
     */
    public static Hashtable buildSpacer(String valign, int width, int height, int bgColor) {
        Hashtable component = new Hashtable();
        component.put("type", "5");
        component.put("valign", valign);
        component.put("startx", new Integer(0));
        component.put("width", new Integer(width));
        component.put("height", new Integer(height));
        component.put("bgcolor", new Integer(bgColor));
        component.put("brodercolor", new Integer(-1));
        return component;
    }

    /**
     * Appends one non-clickable row to body. The row is a panel of the given size holding a single
     * vertically centred spacer of the same size and colour. For example, addMessageRow(v, 10, -1,
     * 240) adds a blank 10-pixel gap across 240 pixels.
     */
    public static void addMessageRow(Vector body, int height, int bgColor, int width) {
        Vector panelBody = new Vector();
        panelBody.addElement(UiComponents.buildSpacer(valignMiddle, width, height, bgColor));
        body.addElement(UiComponents.buildPanel(panelBody, width, height, bgColor, "n", "", ""));
    }

    /**
     * Type "1" is the base text item; password fields and checkboxes are built on it by
     * overwriting keys. width is stored as a String here, whereas most numeric keys are Integers.
     * A width of 0 makes paintTextItem grow the box to the measured text width plus 2.
     */
    public static Hashtable buildTextItem(String isClick, String body, int startx, String function, String funStr,
                                          String valign, String title, Font fonttype, int fontcolor, int bgcolor,
                                          int brodercolor, String align, int width) {
        Hashtable component = new Hashtable();
        component.put("type", "1");
        component.put("isclick", isClick);
        component.put("body", body);
        component.put("startx", new Integer(startx));
        component.put("function", function);
        component.put("funstr", funStr);
        component.put("valign", valign);
        component.put("title", title);
        component.put("fonttype", fonttype);
        component.put("fontcolor", new Integer(fontcolor));
        component.put("bgcolor", new Integer(bgcolor));
        component.put("brodercolor", new Integer(brodercolor));
        component.put("align", align);
        component.put("width", String.valueOf(width));
        return component;
    }

    /**
     * Sizes a centred box from the screen size and line height lh. Example: width 240, height 320,
     * lh 16 gives w = 240/4*3 = 180 and h = 96. The cap 320−48 = 272 does not apply, so startx =
     * 30 and starty = (320−96)/2 − 8 = 104. The integer division runs before *3, so 250 gives 62*3
     * = 186 rather than 187. isfinish "n" makes paintMessageBox show the moving stripes; movey
     * starts at 0 and is the scroll offset of the text.
     */
    public static Hashtable buildProgressBar(String isMove, int width, int height, int lh) {
        Hashtable component = new Hashtable();

        int w = width / 4 * 3;
        int h = lh * 6;
        // The height is capped so that at least three line heights of margin remain on a short
        // screen. If height is below 3*lh, h becomes zero or negative.
        if (h > height - lh * 3) h = height - lh * 3;

        component.put("type", "b");
        component.put("body", new Vector());
        component.put("isfinish", "n");
        component.put("ismove", isMove);
        component.put("movey", "0");
        component.put("width", String.valueOf(w));
        component.put("height", String.valueOf(h));
        component.put("startx", String.valueOf((width - w) / 2));
        component.put("starty", String.valueOf((height - h) / 2 - (lh / 2)));
        return component;
    }

    /**
     * Replaces the body with a one-element Vector holding message and sets msgtype, which
     * paintMessageBox needs. msgtype decides between the "alert", "ok" and default colours and
     * icons. A null component is silently ignored.
     */
    public static void setMessageBody(Hashtable component, String message, String msgType) {
        if (component != null) {
            Vector body = new Vector();
            body.addElement(message);
            component.put("body", body);
            component.put("msgtype", msgType);
        }
    }

    /**
     * Stores only the four geometry keys as Integers, with no type, colour or valign, so painters
     * that read those keys would fail on this map.
     */
    public static Hashtable buildRect(int startx, int starty, int width, int height) {
        Hashtable component = new Hashtable();
        component.put("startx", new Integer(startx));
        component.put("starty", new Integer(starty));
        component.put("width", new Integer(width));
        component.put("height", new Integer(height));
        return component;
    }

    /**
     * Overwrites the body and the click action of an existing text-like component in place. A null
     * component throws NullPointerException.
     */
    public static void setBodyAndFunction(Hashtable component, String body, String function, String funStr) {
        component.put("body", body);
        component.put("function", function);
        component.put("funstr", funStr);
    }

    private static int alignOffsetV(String valign, int itemHeight, int lineHeight) {
        return (valign == valignTop) ? 0 : (valign == valignBottom) ? (lineHeight - itemHeight) : (lineHeight - itemHeight) / 2;
    }

    /**
     * Gives the x offset of text inside a box. Left gives 0, alignRight gives bodyWidth −
     * textWidth, and anything else centres. Example: text 50 wide in a 100-wide box gives 25 when
     * centred.
     */
    private static int alignOffsetH(String align, int textWidth, int bodyWidth) {
        return (align == alignLeft) ? 0 : (align == alignRight) ? bodyWidth - textWidth : (bodyWidth - textWidth) / 2;
    }

    /**
     * Paints one text item and returns {component or null, y, lineHeight, startx, width} as
     * strings. The first element is the component only when isclick is the identical "y" literal,
     * so only those items are reported as clickable. The y is lineY + offsetX; offsetX is added to
     * the y coordinate throughout.
     */
    public static Object[] paintTextItem(Graphics graphics, Hashtable component, int lineHeight, Hashtable focusedItem, int lineY, int offsetX, int[] theme) {
        Font font = (Font) component.get("fonttype");
        int startx = Integer.parseInt(component.get("startx").toString());
        int vOffset = alignOffsetV(component.get("valign").toString(), font.getHeight(), lineHeight);
        int fontColor = Integer.parseInt(component.get("fontcolor").toString());
        int bgColor = Integer.parseInt(component.get("bgcolor").toString());
        int width = Integer.parseInt(component.get("width").toString());
        String align = component.get("align").toString();
        String body = component.get("body").toString();

        // A width narrower than the text is widened to fit. This covers the builders' default of
        // 0: a 60-pixel-wide body becomes width 62.
        if (width < font.stringWidth(body)) {
            width = font.stringWidth(body) + 2;
        }

        // Focus is detected by object identity with focusedItem. The focused item is given the
        // theme[12] background and a theme[17] outline one pixel outside the fill.
        if (focusedItem == component) {
            bgColor = theme[12];
            drawBox(graphics, theme[17], startx + 20, lineY + offsetX - 1, width - 40, font.getHeight() + 5);
        }

        // Both the fill and the focus outline are inset 20 pixels from startx on the left and
        // right; the fill sits one pixel inside the outline. Example: startx 0 and width 100 fill
        // x 21 to 79, and draw the outline from x 20 with width 60.
        fillBox(graphics, bgColor, startx + 21, lineY + offsetX, width - 41, font.getHeight() + 4);
        graphics.setColor(fontColor);
        graphics.setFont(font);
        // Text is offset horizontally by the alignment against the full width, not the inset box.
        // Centred text 50 pixels wide in width 100 starts at startx + 24, because the measured
        // width includes the +2 padding.
        graphics.drawString(body, startx + alignOffsetH(align, font.stringWidth(body) + 2, width), vOffset + lineY + offsetX, 0);

        return new Object[]{
                component.get("isclick") != "y" ? null : component,
                String.valueOf(lineY + offsetX), String.valueOf(lineHeight), String.valueOf(startx), String.valueOf(width)
        };
    }

    /**
     * A colour of -1 means transparent. Nothing is filled and the Graphics colour is left as it
     * was.
     */
    private static void fillBox(Graphics graphics, int color, int x, int y, int width, int height) {
        if (color != -1) {
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Uses the same -1 convention as fillBox. drawRect covers width+1 by height+1 pixels, which is
     * why callers pass sizes one less than the fill they surround.
     */
    private static void drawBox(Graphics graphics, int color, int x, int y, int width, int height) {
        if (color != -1) {
            graphics.setColor(color);
            graphics.drawRect(x, y, width, height);
        }
    }

    /**
     * Paints a password/input field (type "3") in a fixed-size box, vertically aligned within
     * bodyHeight rather than lineHeight. It returns the same five-element hit record as
     * paintTextItem, with the same isclick rule.
     */
    public static Object[] paintInputField(Graphics graphics, Hashtable component, int lineHeight, int bodyHeight, Hashtable focusedItem, int lineY, int offsetX, int clipWidth, int clipHeight, int[] theme) {
        Font font = (Font) component.get("fonttype");
        int startx = Integer.parseInt(component.get("startx").toString());
        int vOffset = alignOffsetV(component.get("valign").toString(), font.getHeight(), bodyHeight);
        int fontColor = Integer.parseInt(component.get("fontcolor").toString());
        int bgColor = Integer.parseInt(component.get("bgcolor").toString());
        int borderColor = Integer.parseInt(component.get("brodercolor").toString());
        int width = Integer.parseInt(component.get("width").toString());
        int height = Integer.parseInt(component.get("height").toString());
        String body = component.get("body").toString();

        // Masking builds a string of asterisks as long as the body, so the drawn width depends
        // only on the length. An empty body is drawn as nothing, masked or not.
        if (component.get("isshow").toString() == "n" && body.length() > 0) {
            String masked = "";
            while (masked.length() < body.length()) {
                masked = masked + "*";
            }
            body = masked;
        }

        if (focusedItem == component) {
            bgColor = theme[12];
        }

        fillBox(graphics, bgColor, startx, vOffset + lineY + offsetX, width, height);
        graphics.setFont(font);
        graphics.setColor(fontColor);
        // The text is clipped to the field box so that long input does not spill out. The clip is
        // then reset to the whole canvas (0, 0, clipWidth, clipHeight) rather than to any clip the
        // caller had set before.
        graphics.setClip(startx, offsetX + vOffset + lineY, width, height);
        // The text starts 5 pixels inside the left edge and is centred vertically in the box
        // height. A 20-pixel box with a 14-pixel font places the baseline-top 3 pixels down.
        graphics.drawString(body, startx + 5, offsetX + vOffset + lineY + (height - font.getHeight()) / 2, 0);
        graphics.setClip(0, 0, clipWidth, clipHeight);
        // The border is drawn after the text and the clip reset, so it is not hidden by the fill
        // or by the clip.
        drawBox(graphics, borderColor, startx, vOffset + lineY + offsetX, width, height);

        return new Object[]{
                component.get("isclick") != "y" ? null : component,
                String.valueOf(lineY + offsetX), String.valueOf(lineHeight), String.valueOf(startx), String.valueOf(width)
        };
    }

    /**
     * Paints a checkbox row as a 14×14 box with the label to its right. panelWidth sets the width
     * of the row background and the focus outline. Unlike the text painters, it always returns the
     * component as the first element, so a checkbox is reported as clickable whatever its isclick
     * value.
     */
    public static Object[] paintCheckBox(Graphics graphics, Hashtable component, int lineHeight, int bodyHeight, Hashtable focusedItem, int lineY, int offsetX, int panelWidth, int[] theme) {
        Font font = (Font) component.get("fonttype");
        int startx = Integer.parseInt(component.get("startx").toString());
        int vOffset = alignOffsetV(component.get("valign").toString(), font.getHeight(), bodyHeight);
        int fontColor = Integer.parseInt(component.get("fontcolor").toString());
        int bgColor = Integer.parseInt(component.get("bgcolor").toString());
        int borderColor = Integer.parseInt(component.get("brodercolor").toString());
        int width = Integer.parseInt(component.get("width").toString());
        int height = Integer.parseInt(component.get("height").toString());
        String isCheck = component.get("ischeck").toString();
        String body = component.get("body").toString();

        if (focusedItem == component) {
            bgColor = theme[12];
            // When focused, the row is outlined with the component's own brodercolor, not a theme
            // colour. The outline is 11 pixels taller than the box to leave 5 pixels of padding
            // above and below.
            drawBox(graphics, borderColor, startx, vOffset + lineY + offsetX, panelWidth - 9, height + 11);
        }

        fillBox(graphics, bgColor, startx + 1, vOffset + 1 + lineY + offsetX, panelWidth - 10, height + 10);
        graphics.setFont(font);
        graphics.setColor(fontColor);
        // The label starts 8 pixels past the box (3 of margin, then the box width, then 5 of gap).
        // It is centred against the box height and shifted 5 pixels down, like the box itself.
        graphics.drawString(body, startx + 3 + width + 5, offsetX + 5 + vOffset + lineY + (height - font.getHeight()) / 2, 0);
        drawBox(graphics, theme[17], startx + 3, vOffset + lineY + offsetX + 5, width, height);
        // The box interior is filled with theme[11] just inside the theme[17] outline. The tick
        // image is drawn at the same top-left corner as this fill.
        fillBox(graphics, theme[11], startx + 4, vOffset + lineY + offsetX + 6, width - 1, height - 1);

        if (isCheck == "y") {
            graphics.drawImage(Image.createImage(UiComponents.checkMarkBytes, 0, UiComponents.checkMarkBytes.length), startx + 4, vOffset + lineY + offsetX + 6, 0);
        }

        return new Object[]{
                component, String.valueOf(lineY + offsetX), String.valueOf(lineHeight), String.valueOf(startx), String.valueOf(width)
        };
    }

    /**
     * Draws the image aligned within bodyHeight, with an optional one-pixel frame just outside it.
     * It returns null, so image items never produce a hit record.
     */
    public static Object[] paintImageItem(Graphics graphics, Hashtable component, int bodyHeight, int lineY, int offsetX) {
        Image image = (Image) component.get("body");
        int startx = Integer.parseInt(component.get("startx").toString());
        int borderColor = Integer.parseInt(component.get("brodercolor").toString());
        int vOffset = alignOffsetV(component.get("valign").toString(), image.getHeight(), bodyHeight);

        graphics.drawImage(image, startx, vOffset + lineY + offsetX, 0);
        drawBox(graphics, borderColor, startx - 1, vOffset + lineY - 1 + offsetX, image.getWidth() + 2, image.getHeight() + 2);

        return null;
    }

    /**
     * Paints a spacer or plain rectangle: a fill plus an optional outline of the same size, either
     * of which is skipped when its colour is -1. The rectangle is vertically aligned within
     * bodyHeight.
     */
    public static void paintRectItem(Graphics graphics, Hashtable component, int bodyHeight, int lineY, int offsetX) {
        int width = Integer.parseInt(component.get("width").toString());
        int height = Integer.parseInt(component.get("height").toString());
        int bgColor = Integer.parseInt(component.get("bgcolor").toString());
        int borderColor = Integer.parseInt(component.get("brodercolor").toString());
        int startx = Integer.parseInt(component.get("startx").toString());
        int vOffset = alignOffsetV(component.get("valign").toString(), height, bodyHeight);

        fillBox(graphics, bgColor, startx, vOffset + lineY + offsetX, width, height);
        drawBox(graphics, borderColor, startx, vOffset + lineY + offsetX, width, height);
    }

    /**
     * Draws a full-left bar from x 0 at lineY + offsetX, ignoring startx and valign. The map must
     * hold Integer or numeric-String width, height, bgcolor and brodercolor.
     */
    public static void paintBarItem(Graphics graphics, Hashtable component, int lineY, int offsetX) {
        int width = Integer.parseInt(component.get("width").toString());
        int bgColor = Integer.parseInt(component.get("bgcolor").toString());
        int borderColor = Integer.parseInt(component.get("brodercolor").toString());
        int height = Integer.parseInt(component.get("height").toString());

        fillBox(graphics, bgColor, 0, lineY + offsetX, width, height);
        drawBox(graphics, borderColor, 0, lineY + offsetX, width, height);
    }

    /**
     * Paints the bottom area from the bottom up: the fixed footer text in the band just above the
     * bar, two one-pixel separator lines, the footer bar and a bottom line. The optional left and
     * right labels come last, so they are drawn over the bar.
     */
    public static void paintFooter(Graphics graphics, int panelWidth, int panelHeight, int footerHeight, int[] theme, String menuLabel, String rightLabel) {
        graphics.setColor(theme[18]);
        graphics.setFont(smallFont);

        String footerText = "\u793a\u4f8b\u516c\u53f8 \u7248\u6743\u6240\u6709";
        // The footer text sits one footer height above the bar, minus the two separator pixels,
        // and is centred horizontally. Example: panelHeight 320 and footerHeight 20 place the band
        // top at y 278, with the text centred inside it.
        graphics.drawString(
                footerText,
                alignOffsetH(alignCenter, smallFont.stringWidth(footerText), panelWidth),
                (panelHeight - footerHeight - 2 - footerHeight) + (footerHeight - smallFont.getHeight()) / 2,
                0
        );

        graphics.setColor(theme[12]);
        // The separator rows at panelHeight − footerHeight − 2 and −1 lie directly on top of the
        // bar, which fills the last footerHeight pixels. The final row at panelHeight − 1
        // overdraws the bar's bottom line.
        graphics.fillRect(0, panelHeight - footerHeight - 2, panelWidth, 1);
        graphics.setColor(theme[13]);
        graphics.fillRect(0, panelHeight - footerHeight - 1, panelWidth, 1);
        graphics.setColor(theme[10]);
        graphics.fillRect(0, panelHeight - footerHeight, panelWidth, footerHeight);
        graphics.setColor(theme[12]);
        graphics.fillRect(0, panelHeight - 1, panelWidth, 1);
        graphics.setFont(boldFont);
        graphics.setColor(theme[17]);

        // Labels are drawn in boldFont but centred using smallFont's height; both fonts are
        // SIZE_SMALL. A null label is skipped, so either softkey area can be left blank.
        if (menuLabel != null) {
            graphics.drawString(menuLabel, 5, (panelHeight - footerHeight) + (footerHeight - smallFont.getHeight()) / 2, 0);
        }

        if (rightLabel != null) {
            // The right label is right-aligned with a 5-pixel margin, measured in boldFont to
            // match how it is drawn.
            graphics.drawString(
                    rightLabel,
                    panelWidth - 5 - boldFont.stringWidth(rightLabel),
                    (panelHeight - footerHeight) + (footerHeight - smallFont.getHeight()) / 2,
                    0
            );
        }
    }

    /**
     * Paints a popup list from a String[] body with a selected index. The map must hold
     * String-parsable index, width, height, startx and starty; a width of "0" asks this method to
     * size and centre the popup itself.
     */
    public static void paintListMenu(Graphics graphics, Hashtable component, int panelWidth, int panelHeight, int itemHeight, int[] theme) {
        String[] items = (String[]) component.get("body");
        int selectedIndex = Integer.parseInt(component.get("index").toString());
        int width = Integer.parseInt(component.get("width").toString());
        int height = Integer.parseInt(component.get("height").toString());
        int startx = Integer.parseInt(component.get("startx").toString());
        int starty = Integer.parseInt(component.get("starty").toString());
        Font font = UiComponents.boldFont;

        // Auto-sizing runs only while the stored width is 0 and writes the results back into the
        // map, so later paints skip the measuring. Example: items 40 and 60 pixels wide with
        // itemHeight 20 on a 240×320 panel give width 80 and height 46, placed at (80, 137).
        if (width == 0) {
            for (int i = 0; i < items.length; i++) {
                int itemWidth = font.stringWidth(items[i]);
                if (itemWidth > width) {
                    width = itemWidth;
                }
            }
            width += 20;
            height = itemHeight * items.length + 6;
            startx = (panelWidth - width) / 2;
            starty = (panelHeight - height) / 2;
            component.put("width", String.valueOf(width));
            component.put("height", String.valueOf(height));
            component.put("startx", String.valueOf(startx));
            component.put("starty", String.valueOf(starty));
        }

        // A theme[6] frame is drawn as a full fill, then covered by a theme[0] fill inset 2
        // pixels. This leaves a 2-pixel border.
        graphics.setColor(theme[6]);
        graphics.fillRect(startx, starty, width, height);
        graphics.setColor(theme[0]);
        graphics.fillRect(startx + 2, starty + 2, width - 4, height - 4);
        graphics.setFont(font);

        for (int i = 0; i < items.length; i++) {
            // The selected row is filled with theme[9] and outlined with theme[5]. Rows are
            // itemHeight apart, starting 2 pixels below the top of the popup.
            if (selectedIndex == i) {
                graphics.setColor(theme[9]);
                graphics.fillRect(startx + 2, starty + 2 + (itemHeight * i), width - 5, itemHeight + 1);
                graphics.setColor(theme[5]);
                graphics.drawRect(startx + 2, starty + 2 + (itemHeight * i), width - 5, itemHeight + 1);
            }

            graphics.setColor(theme[1]);
            // Each item is centred on the whole panel width rather than on the popup. This matches
            // the popup only because auto-sizing also centres the popup on the panel.
            graphics.drawString(
                    items[i],
                    (panelWidth - font.stringWidth(items[i])) / 2,
                    starty + 3 + (itemHeight - font.getHeight()) / 2 + (itemHeight * i),
                    0
            );
        }
    }

    /**
     * Paints a message box from a component shaped by buildProgressBar and setMessageBody, drawing
     * the given lines rather than the body key. A null component only logs and returns. Otherwise
     * width, height, startx, starty, movey, isfinish, ismove and msgtype must all be present, or
     * toString() throws.
     */
    public static void paintMessageBox(Graphics graphics, Hashtable component, int lineHeight, int[] theme, Vector lines) {
        if (component == null) {
            System.out.println("close msgbox");
            return;
        }

        int width = Integer.parseInt(component.get("width").toString());
        int height = Integer.parseInt(component.get("height").toString());
        int startx = Integer.parseInt(component.get("startx").toString());
        int starty = Integer.parseInt(component.get("starty").toString());
        int movey = Integer.parseInt(component.get("movey").toString());
        String isfinish = component.get("isfinish").toString();
        String ismove = component.get("ismove").toString();
        String msgType = component.get("msgtype").toString();

        graphics.setColor(theme[0]);
        graphics.fillRect(startx, starty, width, height);
        graphics.setColor(theme[18]);
        // These lines draw a shadow: one pixel on the left and bottom, and three stepped lines
        // along the top and right edges, each offset one more pixel up and right.
        graphics.drawLine(startx - 1, starty, startx - 1, starty + height);
        graphics.drawLine(startx - 1, starty + height, startx + width, starty + height);
        graphics.drawLine(startx + 1, starty - 1, startx + 1 + width, starty - 1);
        graphics.drawLine(startx + 2, starty - 2, startx + 2 + width, starty - 2);
        graphics.drawLine(startx + 3, starty - 3, startx + 2 + width, starty - 3);
        graphics.drawLine(startx + width, starty - 1, startx + width, (starty - 1) + height);
        graphics.drawLine(startx + 1 + width, starty - 2, startx + 1 + width, (starty - 2) + height);
        graphics.drawLine(startx + 2 + width, starty - 3, startx + 2 + width, (starty - 3) + height);

        if (msgType.equals("alert")) {
            graphics.setColor(theme[19]);
        } else {
            graphics.setColor(theme[16]);
        }

        // The inner panel, 3 pixels in from each edge, uses theme[19] for "alert" and theme[16]
        // for every other type.
        graphics.fillRect(startx + 3, starty + 3, width - 6, height - 6);
        graphics.setColor(theme[20]);

        int offsetY = 3;
        if (msgType.equals("alert")) {
            graphics.drawImage(Image.createImage(UiComponents.alertIconBytes, 0, UiComponents.alertIconBytes.length), startx + 5, starty + 5, 0);
        } else if (msgType.equals("ok")) {
            graphics.drawImage(UiComponents.createOkIcon(), startx + 5, starty + 5, 0);
        } else {
            graphics.drawImage(Image.createImage(UiComponents.infoIconBytes, 0, UiComponents.infoIconBytes.length), startx + 5, starty + 5, 0);
        }

        // The text is clipped to the area right of the 16-pixel icon column. Lines that scroll
        // past the top or bottom through movey are therefore hidden instead of drawn over the
        // border.
        graphics.setClip(startx + 22, starty + 2, width - 24, height - 4);

        // Lines are stacked lineHeight apart, starting 3 pixels down and shifted by movey. offsetY
        // ends at 3 + n*lineHeight, and the scrolling code below uses that value.
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString(lines.elementAt(i).toString(), startx + 25, movey + offsetY + starty + 3, 0);
            offsetY += lineHeight;
        }

        // When finished, a fixed prompt line is appended. Short messages get one blank line first.
        // Example: lineHeight 16 and 2 lines give offsetY 35; 35/16 = 2 < 4, so the prompt is
        // drawn at 51. isfinish is compared by identity with the "y" literal.
        if (isfinish == "y") {
            if (offsetY / lineHeight < 4) {
                offsetY += lineHeight;
            }
            graphics.drawString("\u6309\u201c\u786e\u5b9a\u201d\u952e\u8fd4\u56de\u3002", startx + 25, movey + offsetY + starty + 3, 0);
        }

        // The clip is widened by 15 pixels below the box so that the strip painted next can
        // overlap the bottom edge. The clip stays set to this area when the method returns.
        graphics.setClip(startx, starty, width, height + 15);

        // While not finished, a 15-pixel strip at the bottom shows three 5-pixel blocks that move
        // with the clock. Example: width 200 gives (ms % 1960) / 10, a position from 0 to 195 that
        // advances one pixel every 10 ms and wraps. clipRect keeps the blocks inside the strip.
        if (isfinish == "n") {
            graphics.setColor(theme[6]);
            graphics.fillRect(startx, (starty + height) - 15, width, 15);
            graphics.clipRect(startx + 1, ((starty + height) - 15) + 1, width - 2, 13);
            graphics.setColor(theme[8]);
            graphics.fillRect(startx + 1, ((starty + height) - 15) + 1, width - 2, 13);
            graphics.setColor(theme[6]);

            long ms = System.currentTimeMillis();
            int flash = ((int) (ms % (long) ((width - 4) * 10))) / 10;
            graphics.fillRect(flash + startx + 1, ((starty + height) - 15) + 2, 5, 11);
            graphics.fillRect(flash + startx + 8, ((starty + height) - 15) + 2, 5, 11);
            graphics.fillRect(flash + startx + 16, ((starty + height) - 15) + 2, 5, 11);
        } else if (ismove == "y") {
            if (offsetY + movey > height - 5) {
                movey--;
            }
            if (offsetY + movey < height) {
                movey = height - 5;
                try {
                    Thread.sleep(500L);
                } catch (Exception ignored) {
                }
            }
            component.put("movey", String.valueOf(movey));
        }
    }

    /**
     * Pauses the calling thread, discarding any interruption, so the call may return early without
     * notice.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns "" for a missing key. A present value that is not a String, such as the Integer
     * widths or a Vector body, throws ClassCastException.
     */
    public static String getStringOrEmpty(String key, Hashtable component) {
        Object value = component.get(key);
        return value == null ? "" : (String) value;
    }
}
