/*
 * Round-trips archives built by MapArchiveWriter through ArchiveReader. The first test checks that
 * every group and file resolves, by name and by id, to the bytes that were written, and that
 * unknown names and ids give -1 or null. The second loads a region from an archive with no map
 * group and checks the failure's tag chain and its cause.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class ArchiveTest {
   @Test
   void everyFileReadsBackByNameAndById() throws IOException {
      // the sample's groups: six files in two chunks (bzip2), one file (gzip), one file (none)
      MapArchiveWriter writer = MapArchiveWriter.sample();
      // The groups use the types listed above, so every container type gets read.
      ArchiveReader archive = new ArchiveReader(writer.write(MapArchiveWriter.BZIP2), false, false);
      for(MapArchiveWriter.Group group : writer.groups) {
         ByteBuffer groupName = StringCodec.encode((byte)0, group.name);
         int groupId = archive.getGroupId(groupName, -25493);
         assertEquals(group.id, groupId);
         for(int i = 0; i < group.files.size(); ++i) {
            ByteBuffer fileName = StringCodec.encode((byte)0, group.fileNames.get(i));
            // Reading by name must give the same bytes as reading by the id that findFileId
            // returns.
            assertArrayEquals(group.files.get(i), archive.getFileByName(fileName, groupName, 0));
            int fileId = archive.findFileId(groupId, (byte)-123, fileName);
            assertEquals(group.fileIds.get(i), fileId);
            assertArrayEquals(group.files.get(i), archive.getFileById(fileId, (byte)112, groupId));
         }

         // Id 99 is past every group's files, so the archive returns null instead of throwing.
         assertNull(archive.getFileById(99, (byte)112, groupId));
      }

      assertEquals(-1, archive.getGroupId(StringCodec.encode((byte)0, "nothing"), -25493));
   }

   @Test
   void archiveWithoutTheMapFailsWithEachCallsTagOutermostFirst() throws IOException {
      MapArchiveWriter writer = new MapArchiveWriter();
      // A lone group holding a 12-byte file named size, with no map group.
      writer.group(0, "other", MapArchiveWriter.NONE, 1).file(0, "size", new byte[12]);
      ArchiveReader archive = new ArchiveReader(writer.write(MapArchiveWriter.NONE), false, false);
      RuntimeException failure = assertThrows(RuntimeException.class, () -> new TileMap().loadRegion(archive, -29416));
      assertTrue(failure.getMessage().startsWith("q.H({...},-29416) c.M({...},{...},0)"), failure.getMessage());
      // The first cause is kept as it was, because wrapping never nests.
      assertTrue(failure.getCause() instanceof ArrayIndexOutOfBoundsException);
   }
}
