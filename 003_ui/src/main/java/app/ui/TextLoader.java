/*
 * Wraps a byte buffer in a VarIntCodec, then for a selected key iterates the matching values
 * through KeyedBuckets. isReady must be true before getValue is called.
 */
package app.ui;

import java.io.DataInputStream;

public final class TextLoader {
   private VarIntCodec parser;
   private KeyedBuckets reader;

   public final void setData(byte[] data) {
      this.parser = new VarIntCodec(data);
   }

   public final void readData(DataInputStream in, int length) {
      byte[] data = new byte[length];

      try {
         in.readFully(data);
         this.parser = new VarIntCodec(data);
      } catch (Exception e) {
         // On any read failure parser is null, so select does nothing.
         this.parser = null;
      }

   }

   public final void select(String key) {
      if(this.parser != null) {
         this.reader = new KeyedBuckets(this.parser.match(key));
      }

   }

   public final boolean isReady() {
      return this.reader != null && this.reader.hasNext();
   }

   public final String getValue() {
      return this.reader.next();
   }
}
