package stub.pages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Writes the Browser's jar resources (003_ui/src/main/resources) from the text sources in
 * stubs/pages, as listed in stubs/pages/resources.txt ("OUTPUT HOW ARGS": bundle FILE, page FILE,
 * image WxH, shorts N..., copy FILE, wav SAMPLES: silence at 8 kHz, 8-bit mono). Stands in for the
 * content tools that made the shipped files; not part of the suite jar.
 *
 * Run from the repository root: java -cp target/classes stub.pages.Generate [SOURCES] [OUTPUT]
 */
public final class Generate {

    public static void main(String[] args) throws IOException {
        File src = new File(args.length > 0 ? args[0] : "stubs/pages");
        File dst = new File(args.length > 1 ? args[1] : "003_ui/src/main/resources");
        dst.mkdirs();
        for (MmlEncoder.Line l : MmlEncoder.parse(MmlEncoder.read(src, "resources.txt"))) {
            String how = l.word(0, "");
            byte[] data;
            if (how.equals("bundle")) {
                data = MmlEncoder.bundle(MmlEncoder.read(src, l.word(1, "")), src);
            } else if (how.equals("page")) {
                data = MmlEncoder.page(MmlEncoder.read(src, l.word(1, "")), null);
            } else if (how.equals("image")) {
                data = MmlEncoder.blankPng(l.word(1, "1x1"));
            } else if (how.equals("shorts")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bos);
                for (int i = 1; i < l.words.size(); i++) out.writeShort(l.num(i, 0));
                out.flush();
                data = bos.toByteArray();
            } else if (how.equals("wav")) {
                byte[] pcm = new byte[l.num(1, 0)];
                Arrays.fill(pcm, (byte) 128);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm),
                        new AudioFormat(8000, 8, 1, false, false), pcm.length), AudioFileFormat.Type.WAVE, bos);
                data = bos.toByteArray();
            } else if (how.equals("copy")) {
                data = Files.readAllBytes(new File(src, l.word(1, "")).toPath());
            } else {
                throw new IOException("resources.txt line " + l.no + ": unknown " + how);
            }
            Files.write(new File(dst, l.kind).toPath(), data);
            System.out.println(l.kind + " " + data.length + " bytes");
        }
    }
}
