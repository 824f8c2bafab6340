/**
 * Turns text into archive names, and holds the locations file's name.
 */
final class StringCodec {
   static ByteBuffer locationsFile = encode((byte)-77, "locations");

   /**
    * The text's characters, one byte each, as they are.
    */
   static ByteBuffer encode(byte check, String text) {
      try {
         ByteBuffer buffer = FileArchive.newBuffer(text.length(), (byte)127);
         for(int i = 0; i < text.length(); ++i) {
            // Each char is cut to its low 8 bits, so only characters up to 255 survive unchanged.
            buffer.data[i] = (byte)text.charAt(i);
         }

         // Set to the length so that hash and duplicate see every character.
         buffer.position = text.length();
         return buffer;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "StringCodec.encode(" + check + ',' + (text != null?"{...}":"null") + ')');
      }
   }
}
