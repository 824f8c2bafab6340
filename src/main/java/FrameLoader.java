/**
 * Fetches a sprite file by group and file id and returns null when it is absent. Otherwise
 * FileArchive.loadIndex fills the shared static tables, and one Frame is built per entry from
 * index i of the offset, width, height and pixel tables. Every frame gets the same palette and
 * full size, so no other load may run between loadIndex and the loop.
 */
final class FrameLoader {
   /**
    * The frames of one sprite file, made from the shared tables that FileArchive.loadIndex fills,
    * or null where the archive lacks the file.
    */
   static Frame[] load(FileArchive archive, int check, int groupId, int fileId) {
      try {
         byte[] data = archive.getFileById(fileId, (byte)112, groupId);
         if(data == null) {
            return null;
         }

         FileArchive.loadIndex(data, (byte)-46);
         Frame[] frames = new Frame[FileArchive.frameCount];
         for(int i = 0; i < frames.length; ++i) {
            frames[i] = new Frame(FrameIndex.xOffsets[i], FrameIds.yOffsets[i], FileArchive.widths[i], FrameSizes.heights[i], FrameBuffers.pixels[i], LookupTable.palette, ArchiveHeader.fullWidth, FileArchive.fullHeight);
         }

         return frames;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrap(e, "FrameLoader.load(" + (archive != null?"{...}":"null") + ',' + check + ',' + groupId + ',' + fileId + ')');
      }
   }
}
