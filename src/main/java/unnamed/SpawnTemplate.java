/*
 * Holds one spawn's type, hit mode, position, size, scripts and enabled flag.
 */
package unnamed;

public final class SpawnTemplate {
        public byte typeId;
        public byte hitMode;
        public short posX, posY;
        public short width, height;
        public String[][] scripts;
        public boolean enabled;
    }
