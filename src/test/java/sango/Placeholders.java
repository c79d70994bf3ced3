package sango;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Blank stand-ins for the game's images while src/main/resources has none: written once into the
 * test class folder, only for the names that the class path does not already hold. Large enough for
 * every region the canvas cuts from an image.
 */
final class Placeholders {

    private Placeholders() {
    }

    static void ensure() throws Exception {
        if (MicroEmu.class.getResource("/res/lib2.jg") != null) {
            return;
        }
        File root = new File(MicroEmu.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        new File(root, "res/avatar").mkdirs();
        File blank = File.createTempFile("blank", ".png");
        ImageIO.write(new BufferedImage(1024, 256, BufferedImage.TYPE_INT_ARGB), "png", blank);
        byte[] png = java.nio.file.Files.readAllBytes(blank.toPath());
        blank.delete();
        for (int id = 1; id <= 310; id++) {
            write(new File(root, "res/lib" + id + ".jg"), png);
            if (id < 20) {
                write(new File(root, "res/avatar/" + id + ".png"), png);
            }
        }
    }

    private static void write(File file, byte[] data) throws Exception {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
