/**
 * Holds two unrelated jobs. The static part decodes a packed sprite set: loadIndex reads a trailer
 * at the end of the byte array, then the pixels from offset 0, and leaves the results in static
 * arrays here and in several other classes. The instance part is a grouped file archive.
 * loadArchive must run first; it turns a compressed index into per-group tables indexed by group
 * id. getFileById and getFileByName then go through getEntry, which calls decodeGroup lazily to
 * split a group's packed bytes into per-file buffers. Nothing in this class fills packedData, so a
 * group whose packed bytes are still null yields null. The two constructor flags decide whether
 * packed bytes and extracted file buffers are dropped once they have been used.
 */
abstract class FileArchive {

	static int		fullHeight;
	static int[]	widths;
	static int[]	lookupTable	= new int[128];

	static final void clearMonitor(int check) {
		try {
			// The lock is taken on the monitor object itself before the shared reference is
			// cleared, so a thread already synchronized on it finishes first.
			if(SharedState.monitor != null) synchronized(SharedState.monitor) {
				SharedState.monitor = null;
			}
			int ignored = 70 / ((check - -76) / 49);
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrap(ex, "c.L(" + check + ')');
		}
	}

	// The index trailer holds the counts and per-frame metadata; pixel data starts at offset 0.
	static final void loadIndex(byte[] data, byte check) {
		boolean wantsTermination = mapview.stopFlag;
		try {
			ByteReader buffer = new ByteReader(data);
			// The last two bytes hold the frame count.
			buffer.position = data.length - 2;
			frameCount = buffer.readUShort(-120);
			widths = new int[frameCount];
			FrameIndex.xOffsets = new int[frameCount];
			FrameSizes.heights = new int[frameCount];
			FrameBuffers.pixels = new byte[frameCount][];
			FrameIds.yOffsets = new int[frameCount];
			// The trailer is 7 + 8·frameCount bytes long: width, height and the palette count byte
			// (5 bytes), then four 2-byte values per frame, then the 2-byte frame count. For 2
			// frames in 100 bytes, reading starts at 77.
			buffer.position = -7 + (-(frameCount * 8) + data.length);
			ArchiveHeader.fullWidth = buffer.readUShort(-64);
			fullHeight = buffer.readUShort(-77);
			// The stored byte is one less than the palette size, so the stored value 0 gives a
			// palette of one entry, index 0.
			int count = 1 + (buffer.readUByte(-3695) & 255);
			for(int index = 0; frameCount > index; index++) {
				FrameIndex.xOffsets[index] = buffer.readUShort(-40);
				if(wantsTermination) break;
			}
			// ~frameCount < ~n is the same test as n < frameCount; the loops below that compare
			// negated values read in plain order.
			for(int n = 0; ~frameCount < ~n; n++) {
				FrameIds.yOffsets[n] = buffer.readUShort(-71);
				if(wantsTermination) break;
			}
			for(int m = 0; frameCount > m; m++) {
				widths[m] = buffer.readUShort(-42);
				if(wantsTermination) break;
			}
			for(int n = 0; ~frameCount < ~n; n++) {
				// With the required check of -46 this passes -37.
				FrameSizes.heights[n] = buffer.readUShort(9 + check);
				if(wantsTermination) break;
			}
			// Palette entries 1..count-1 take 3 bytes each and sit just before the trailer. With 2
			// frames, 100 bytes and count 4, that is 9 bytes starting at 68.
			buffer.position = -7 + data.length - (8 * frameCount - -((-1 + count) * 3));
			LookupTable.palette = new int[count];
			// The palette array has already been allocated at this point, so any other check
			// leaves it empty and reads no pixels.
			if(check != -46) return;
			for(int entry = 1; ~entry > ~count; entry++) {
				LookupTable.palette[entry] = buffer.readUInt24(-1);
				// Index 0 is never read and stays 0; a colour that really is 0 is stored as 1, so
				// only index 0 can hold 0.
				if(0 == LookupTable.palette[entry]) LookupTable.palette[entry] = 1;
				if(wantsTermination) break;
			}
			buffer.position = 0;
			for(int m = 0; frameCount > m; m++) {
				int width = widths[m];
				int height = FrameSizes.heights[m];
				int size = height * width;
				byte[] pixels = FrameBuffers.pixels[m] = new byte[size];
				int flag = buffer.readUByte(-3695);
				// flag 0: row-major pixels, flag 1: column-major pixels
				if(flag == 0) for(int i = 0; size > i; i++) {
					pixels[i] = buffer.readByte(21992);
					if(wantsTermination) break;
				}
				else if(flag == 1) for(int x = 0; ~x > ~width; x++) {
					for(int y = 0; y < height; y++) {
						// Column-major input is written into row-major positions, so both layouts
						// end up in the same in-memory order. With the required check this passes
						// 21992, the same value as the row-major branch.
						pixels[width * y + x] = buffer.readByte(check + 22038);
						if(wantsTermination) break;
					}
					if(wantsTermination) break;
				}

				if(wantsTermination) break;
			}
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrap(ex, "c.F(" + (data != null ? "{...}" : "null") + ',' + check + ')');
		}
	}

	static ByteBuffer	staffShopLabel		= StringCodec.encode((byte) -70, "Staff Shop");
	static ByteBuffer	windmillLabel		= StringCodec.encode((byte) -72, "Windmill");
	static ByteBuffer	platebodyShopLabel	= StringCodec.encode((byte) -125, "Platebody Shop");

	private final void resetKeys(int groupId, int check) {
		try {
			// Both call sites pass 1, so they leave keys unchanged.
			if(check != 1) keys = null;
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrap(ex, "c.H(" + groupId + ',' + check + ')');
		}
	}

	private int				fileCounts[], revisions[], keys[];

	private int				crcs[];

	int[]					groupIds;

	int						groupCount;

	private int[][]			groupFileIds, fileKeys;

	private byte[][][]		fileBuffers;

	private boolean			discardAfterUse, preserveData;
	private int				checksum;

	private GroupIndex[]	fileGroups;

	private GroupIndex		groupLookup;

	// Unpacks a whole group into its per-file buffers; returns false while the packed group is absent.
	private final boolean decodeGroup(int keys[], int groupId, byte check) {
		boolean wantsTermination = mapview.stopFlag;
		try {
			// Both callers pass a check of 30 or more, so they always reach the decoding below.
			if(check < 30) return true;
			if(null == packedData[groupId] || wantsTermination) return false;
			int fileCount = fileCounts[groupId];
			int fileIds[] = groupFileIds[groupId];
			byte[][] currentFileBuffers = fileBuffers[groupId];
			boolean allFilesExtracted = true;
			for(int fileIdsIter = 0; ~fileIdsIter > ~fileCount; fileIdsIter++) {
				// A single missing file buffer means the group must be decoded again; if every
				// buffer is present, the method returns at once.
				if(null == currentFileBuffers[fileIds[fileIdsIter]] || wantsTermination) {
					allFilesExtracted = false;
					if(wantsTermination) break;
					break;
				}
				if(wantsTermination) break;
			}
			if(allFilesExtracted || wantsTermination) return true;
			byte[] group;
			// ~keys[0] != -1 means keys[0] != 0. A key of all zeros counts as no key. A nonzero
			// key decrypts a copy, so packedData keeps the encrypted bytes for a later decode.
			if(null != keys && (-1 != ~keys[0] || 0 != keys[1] || 0 != keys[2] || ~keys[3] != -1)) {
				group = new byte[packedData[groupId].length];
				ArrayUtil.copy(packedData[groupId], 0, group, 0, group.length);
				ByteReader buffer = new ByteReader(group);
				buffer.decrypt(5, true, buffer.buffer.length, keys);
			} else group = packedData[groupId];
			byte[] unpackedData;
			try {
				unpackedData = Decompressor.decompress(-20736, group);
			} catch(RuntimeException ex) {
				// The message adds two CRCs of the group bytes, the expected CRC and the index
				// checksum, to help trace the failing group.
				throw ExceptionWrapper.wrap(ex, "T3 - " + (keys != null) + "," + groupId + "," + group.length + "," + ArchiveReader.crc32(group.length, 125, group) + "," + ArchiveReader.crc32(-2 + group.length, 1, group) + "," + this.crcs[groupId] + "," + checksum);
			}
			if(discardAfterUse || wantsTermination) packedData[groupId] = null;
			// A group with one file has no size table; the whole unpacked payload is that file.
			if(1 >= fileCount) {
				currentFileBuffers[fileIds[0]] = unpackedData;
				if(!wantsTermination) return true;
			}
			int s = unpackedData.length;
			s--;
			// Layout: the file data, then chunkCount rows of fileCount 4-byte values, then a final
			// byte with chunkCount.
			int chunkCount = unpackedData[s] & 255;
			int fileDataBufferSize[] = new int[fileCount];
			int pos = s - 4 * (chunkCount * fileCount);
			if(pos < 0) throw new IllegalStateException();
			ByteReader dataBuffer = new ByteReader(unpackedData);
			dataBuffer.position = pos;
			long totalSize = 0;
			for(int chunk = 0; ~chunk > ~chunkCount; chunk++) {
				int chunkSize = 0;
				for(int file = 0; ~file > ~fileCount; file++) {
					// Sizes are delta-coded along each chunk row. With deltas 10 and 5 for two
					// files, the sizes are 10 and 15.
					chunkSize += dataBuffer.readInt((byte) 109);
					// A negative size, or a total that runs past the start of the size table, is
					// rejected before anything is allocated.
					if(chunkSize < 0 || (totalSize += chunkSize) > pos) throw new IllegalStateException();
					fileDataBufferSize[file] += chunkSize;
					if(wantsTermination) break;
				}
				if(wantsTermination) break;
			}
			for(int file = 0; ~fileCount < ~file; file++) {
				// A buffer that already exists is kept, and its size is not checked against the
				// computed total.
				if(currentFileBuffers[fileIds[file]] == null || wantsTermination) currentFileBuffers[fileIds[file]] = new byte[fileDataBufferSize[file]];
				// The counters are reset here so they can act as write offsets in the copy pass.
				fileDataBufferSize[file] = 0;
				if(wantsTermination) break;
			}
			int offset = 0;
			dataBuffer.position = pos;
			// The data is stored chunk by chunk and, inside each chunk, file by file. Each piece
			// is appended to its file's buffer.
			for(int chunk = 0; chunk < chunkCount; chunk++) {
				int chunkSize = 0;
				for(int file = 0; file < fileCount; file++) {
					chunkSize += dataBuffer.readInt((byte) -120);
					ArrayUtil.copy(unpackedData, offset, currentFileBuffers[fileIds[file]], fileDataBufferSize[file], chunkSize);
					offset += chunkSize;
					fileDataBufferSize[file] += chunkSize;
					if(wantsTermination) break;
				}
				if(wantsTermination) break;
			}
			return true;
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrap(ex, "c.I(" + (keys != null ? "{...}" : "null") + ',' + groupId + ',' + check + ')');
		}
	}

	final int findFileId(int groupId, byte check, ByteBuffer input) {
		try {
			input = input.duplicate((byte) 109);
			if(check > -104) fileGroups = null;
			return fileGroups[groupId].lookup(input.hash(-11), -1);
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrap(ex, "c.D(" + groupId + ',' + check + ',' + (input != null ? "{...}" : "null") + ')');
		}
	}

	final byte[] getFileById(int fileId, byte check, int groupId) {
		try {
			if(check != 112) getEntry(74, null, 60, -71);
			// 112 ^ 0xffffffd0 is -96. That is below -92, so getEntry does not take its findFileId
			// branch.
			return getEntry(fileId, null, check ^ 0xffffffd0, groupId);
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrap(ex, "c.E(" + fileId + ',' + check + ',' + groupId + ')');
		}
	}

	private final byte[] getEntry(int fileIndex, int keys[], int check, int groupId) {
		try {
			// A group id or file index out of range, or a group that is not indexed, gives null
			// rather than an exception.
			if(groupId < 0 || fileBuffers.length <= groupId || null == fileBuffers[groupId] || -1 < ~fileIndex || fileIndex >= fileBuffers[groupId].length) return null;
			if(null == fileBuffers[groupId][fileIndex]) if(!decodeGroup(keys, groupId, (byte) 41)) {
				resetKeys(groupId, 1);
				if(!decodeGroup(keys, groupId, (byte) 122)) return null;
			}
			byte[] currentFileBuffer = fileBuffers[groupId][fileIndex];
			// When preserveData is set, the extracted buffer is handed out only once. A later call
			// decodes the group again, which works only if packedData was kept.
			if(preserveData || mapview.stopFlag) fileBuffers[groupId][fileIndex] = null;
			if(check >= -92) findFileId(-118, (byte) 126, null);
			return currentFileBuffer;
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrap(ex, "c.C(" + fileIndex + ',' + (keys != null ? "{...}" : "null") + ',' + check + ',' + groupId + ')');
		}
	}

	final void loadArchive(int check, byte[] container) {
		boolean wantsTermination = mapview.stopFlag;
		try {
			// The checksum covers the still-compressed container and is used only in decode error
			// messages.
			checksum = ArchiveReader.crc32(container.length, -4, container);
			ByteReader buffer = new ByteReader(Decompressor.decompress(-20736, container));
			// Any format byte other than 5 returns and leaves the previous tables in place.
			if(5 != buffer.readUByte(-3695)) return;
			int formatFlags = buffer.readUByte(-3695);
			// The call passes a negative group id, so it returns null without touching any state.
			if(check <= 51) getEntry(125, null, 58, -90);
			groupCount = buffer.readUShort(-111);
			groupIds = new int[groupCount];
			int maxGroupId = -1;
			int offset = 0;
			// group ids are stored as deltas
			for(int i = 0; i < groupCount; i++) {
				// Group ids are running sums of the deltas. For deltas 0, 3, 2 the ids are 0, 3
				// and 5, so the per-group arrays below have 6 slots and most of them can stay
				// empty.
				maxGroupId = maxGroupId > (groupIds[i] = offset += buffer.readUShort(-119)) ? maxGroupId : groupIds[i];
				if(wantsTermination) break;
			}
			revisions = new int[maxGroupId - -1];
			fileCounts = new int[1 + maxGroupId];
			packedData = new byte[1 + maxGroupId][];
			groupFileIds = new int[maxGroupId - -1][];
			fileBuffers = new byte[1 + maxGroupId][][];
			crcs = new int[1 + maxGroupId];
			// A nonzero format flag means the index holds one value per group; groupLookup is
			// built from them and is searched by name hash in getGroupId.
			if(-1 != ~formatFlags || wantsTermination) {
				keys = new int[maxGroupId - -1];
				for(int i = 0; ~groupCount < ~i; i++) {
					keys[groupIds[i]] = buffer.readInt((byte) -7);
					if(wantsTermination) break;
				}
				groupLookup = new GroupIndex(keys);
			}
			for(int i = 0; i < groupCount; i++) {
				crcs[groupIds[i]] = buffer.readInt((byte) 115);
				if(wantsTermination) break;
			}
			for(int i = 0; groupCount > i; i++) {
				revisions[groupIds[i]] = buffer.readInt((byte) -37);
				if(wantsTermination) break;
			}
			for(int i = 0; groupCount > i; i++) {
				fileCounts[groupIds[i]] = buffer.readUShort(-102);
				if(wantsTermination) break;
			}
			for(int i = 0; ~i > ~groupCount; i++) {
				int id = 0;
				int group = groupIds[i];
				int totalFileCount = -1;
				int fileCount = fileCounts[group];
				groupFileIds[group] = new int[fileCount];
				for(int n = 0; ~fileCount < ~n; n++) {
					// File ids are delta-coded the same way as group ids. fileBuffers[group] is
					// sized to the highest file id plus one, not to the file count.
					totalFileCount = totalFileCount > (groupFileIds[group][n] = id += buffer.readUShort(-120)) ? totalFileCount : groupFileIds[group][n];
					if(wantsTermination) break;
				}
				fileBuffers[group] = new byte[totalFileCount + 1][];
				if(wantsTermination) break;
			}
			// With a flag of 0 there are no per-file name values, so fileGroups stays unset and
			// lookups by name are not available.
			if(0 == formatFlags && !wantsTermination) return;
			fileGroups = new GroupIndex[1 + maxGroupId];
			fileKeys = new int[1 + maxGroupId][];
			for(int i = 0; i < groupCount; i++) {
				int group = groupIds[i];
				int fileCount = fileCounts[group];
				fileKeys[group] = new int[fileBuffers[group].length];
				for(int n = 0; ~fileCount < ~n; n++) {
					// Each value goes into the slot of its file id, which matches the indexing
					// that getEntry uses.
					fileKeys[group][groupFileIds[group][n]] = buffer.readInt((byte) 112);
					if(wantsTermination) break;
				}
				fileGroups[group] = new GroupIndex(fileKeys[group]);
				if(wantsTermination) break;
			}
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrap(ex, "c.B(" + check + ',' + (container != null ? "{...}" : "null") + ')');
		}
	}

	volatile static int		activeLoads	= 0;

	static int				frameCount;

	static int				pendingCount;

	byte[][]				packedData;

	FileArchive(boolean discardAfterUse, boolean preserveData) {
		try {
			this.discardAfterUse = discardAfterUse;
			this.preserveData = preserveData;
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrap(ex, "c.<init>(" + discardAfterUse + ',' + preserveData + ')');
		}
	}

	final byte[] getFileByName(ByteBuffer fileName, ByteBuffer groupName, int check) {
		try {
			if(check != 0) return null;
			groupName = groupName.duplicate((byte) 109);
			fileName = fileName.duplicate((byte) 109);
			int index = groupLookup.lookup(groupName.hash(-11), -1);
			// With check 0, ~check is -1, the same value the other lookups pass.
			return getFileById(fileGroups[index].lookup(fileName.hash(-11), ~check), (byte) 112, index);
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrap(ex, "c.M(" + (fileName != null ? "{...}" : "null") + ',' + (groupName != null ? "{...}" : "null") + ',' + check + ')');
		}
	}

	final int getGroupId(ByteBuffer name, int check) {
		try {
			name = name.duplicate((byte) 109);
			if(check != -25493) newBuffer(-121, (byte) -10);
			// -25493 ^ 0x6394 is -1, the value the other lookup calls use.
			return groupLookup.lookup(name.hash(-11), check ^ 0x6394);
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrap(ex, "c.K(" + (name != null ? "{...}" : "null") + ',' + check + ')');
		}
	}

	public static void releaseStatics(int check) {
		try {
			// lookupTable is always cleared; the label strings and widths are cleared only when
			// check is 1.
			lookupTable = null;
			if(check == 1) {
				windmillLabel = null;
				widths = null;
				labelsFileName = null;
				platebodyShopLabel = null;
				worldLabel = null;
				staffShopLabel = null;
			}
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrap(ex, "c.G(" + check + ')');
		}
	}

	static ByteBuffer worldLabel = StringCodec.encode((byte) -87, "world"), labelsFileName = StringCodec.encode((byte) -85, "labels)3dat");

	static int maxCacheSize = 500;
	
	static final ByteBuffer newBuffer(int size, byte check) {
		try {
			ByteBuffer buffer = new ByteBuffer();
			buffer.data = new byte[size];
			buffer.position = 0;
			if(check <= 102) newBuffer(-34, (byte) 68);
			return buffer;
		} catch(RuntimeException ex) {
			throw ExceptionWrapper.wrap(ex, "c.A(" + size + ',' + check + ')');
		}
	}
}
