/*
 * Buffers a received byte stream and cuts it into groups, each a 0x30-byte header beginning with a
 * four-byte start pattern, followed by one to three segments with 20-byte sub-headers. Each
 * complete group goes to FrameDecoder. write appends bytes, and decodeFrames resumes its scan
 * across calls through the inGroup, inHeader and groupComplete flags, returning a picture count or
 * a DecodeState value when data is missing or a group cannot fit. allocate must run first to
 * create the buffer and FrameData slots; the YUV planes are built on the first decoded group.
 * toRgb converts a 4:2:0 YUV picture to packed RGB.
 */
package unnamed;

final public class StreamDecoder {
    /**
     * 找不到起始码时保留的末尾字节数
     */
    private static final int PHANTOM_ALLOWANCE = 3;
    /**
     * 所允许的最小缓冲区大小。
     */
    private static final int MIN_BUF_SIZE = 5 * 1024;
    /**
     * 片段包头的长度
     */
    private static final int MAX_HEADER_SIZE = 0x00000030;
    /**
     * 缓存帧数
     */
    private int slotCount =  0;
    /**
     * 缓冲区容量
     */
    private int capacity =  0;
    /**
     * 用于缓存待解码的数据流。
     */
    private byte[] buffer = null;
    /**
     * Picture values cached from the last decoded group; planes and frame slots are rebuilt when a
     * header differs from them.
     */
    private int width = 0;
    private int height = 0;
    private int variant = 0;
    /**
     * End of written data and start of unconsumed data in buffer.
     */
    private int writePos = 0;
    private int readPos = 0;
    private boolean resyncNeeded = false;
    private FrameDecoder parser = new FrameDecoder();
    private FrameData[] frames = null;
    private YuvFrame[] planes = null;
    /**
     * Bounds of the group being assembled; groupEnd grows from the header end through each segment
     * as its size is read.
     */
    private int groupStart = 0;
    private int groupEnd = 0;
    private FrameHeader header = new FrameHeader();
    /**
     * inGroup: a start pattern is located; inHeader: its header is read and segment sizes are
     * being walked; groupComplete: every segment size is known.
     */
    private boolean inGroup = false;
    private boolean groupComplete = false;
    /**
     * Segment count implied by the header mode, and how many sizes have been read so far.
     */
    private int expectedSegments = 0;
    private int segmentIndex = 0;
    private boolean inHeader = false;
    private int decodedCount = 0;

    /**
     * 按指定的缓冲区容量和帧数分配缓冲区。
     *
     * @param capBufSize 缓冲区容量
     * @param frameCount 帧数。
     * @return 如果因为入参不合要求，则返回一个false。
     * @throws OutOfMemoryError 无法分配空间时抛出。
     */
    public synchronized boolean allocate(final int capBufSize,
                                         final int frameCount) throws OutOfMemoryError {
        //判断是否符合条件
        if (capBufSize < MIN_BUF_SIZE || frameCount < 1 || frameCount > 3) {
            // A rejected request leaves any earlier buffer and slots in place.
            return false;
        }
        //设置参数
        slotCount = frameCount;
        capacity = capBufSize;

        //设置缓冲区
        buffer = new byte[capBufSize];//分配存储区

        //设置帧数据项
        frames = new FrameData[slotCount];//先分配外层数据区，
        for (int i = 0; i < slotCount; i++) {//再分配内联数据区
            frames[i] = new FrameData();
        }
        return true;
    }

    /**
     * 要求重新同步：在收到类型为0x1001或0x1002的片段前丢弃其它片段。
     */
    public synchronized boolean requestResync() {
        resyncNeeded = true;
        return true;
    }

    /**
     * 查询尚可吸纳之容量。
     *
     * @return 可容纳之余量
     */
    public synchronized int available() {
        // Counts only the space after writePos; consumed bytes before readPos come back only when
        // decodeFrames compacts the buffer.
        return capacity - writePos;
    }

    /**
     * 废弃目前之所有资料。
     */
    public synchronized boolean reset() {
        // resyncNeeded and the cached picture size survive a reset.
        writePos = 0;
        readPos = 0;
        inGroup = false;
        groupComplete = false;
        inHeader = false;
        groupStart = 0;
        groupEnd = 0;
        return true;
    }

    /**
     * 写入对象数据。
     *
     * @param data 文件数据。
     * @param offset 写入起点
     * @param length 写入长度
     * @return 如果无法得到所需空间则回传一个false
     * @throws IndexOutOfBoundsException 参数offset或length超过有效界区时抛出
     * @throws NullPointerException data或缓冲区未曾设定时抛出。
     */
    public synchronized boolean write(final byte[] data,
                                      final int offset,
                                      final int length)
            throws IndexOutOfBoundsException, NullPointerException {
        // All or nothing: when the bytes do not fit, nothing is copied.
        if (length > (capacity - writePos)) {
            return false;
        }//判断空间是否足够

        System.arraycopy(data, offset, buffer, writePos, length);//拷贝进缓冲区
        writePos += length;//写点更新

        return true;
    }

    /**
     * 从缓冲区中取出一个完整的片段并解码，解码得到的帧项写入out。
     *
     * @param out 输出帧数组。
     * @return 解码得到的帧数；
     * 没有数据时回传DecodeState.STATE_NONE；
     * 数据不足时回传DecodeState.STATE_FAILED；
     * 片段超出缓冲区容量时回传DecodeState.STATE_CLOSED。
     * @throws IndexOutOfBoundsException out的空间不足时抛出。
     * @throws NullPointerException      帧数据项尚未创立时抛出。
     * @throws OutOfMemoryError          无法得到所需空间时抛出
     */
    public synchronized int decodeFrames(
            final FrameData[] out)
            throws IndexOutOfBoundsException, NullPointerException,
            OutOfMemoryError {
        if (writePos == readPos) {
            return DecodeState.STATE_NONE;//如果读写位置相同，则无数据
        }

        while (!groupComplete) {
            if (!inGroup) {
                // A new search starts at readPos; while inGroup is set, the start found on an
                // earlier call is reused.
                groupStart = findStartCode(buffer, readPos, writePos);//寻找片段开始码
                groupEnd = groupStart;
                System.out.println("groupBeginPos = "+groupStart);
            }

            if (groupStart < 0) {//如果片段开始码未定，
                // Three bytes are kept because a pattern split across writes has at most three
                // bytes already received; readPos restarts at 0 with them.
                if (writePos > PHANTOM_ALLOWANCE) {//只保留末尾数据
                    System.arraycopy(buffer, writePos - PHANTOM_ALLOWANCE, buffer, 0, PHANTOM_ALLOWANCE);
                    writePos = PHANTOM_ALLOWANCE;
                }
                readPos = 0;
                groupComplete = false;
                return DecodeState.STATE_FAILED;
            }

            if (!groupComplete) {
                inGroup = true;
                if (writePos - groupStart < MAX_HEADER_SIZE) {//如果包头长度不够
                    writePos -= groupStart;//切除开始无用数据
                    System.arraycopy(buffer, groupStart, buffer, 0, writePos);
                    groupStart = 0;
                    groupEnd = 0;
                    readPos = 0;
                    return DecodeState.STATE_FAILED;
                }
                if (!inHeader) {
                    header.readFields(buffer, groupStart);//读取视频帧包头

                    // Headers with an unknown mode or an impossible size are skipped by moving
                    // past their 0x30 bytes and searching again; while resyncNeeded is set, modes
                    // above 0x1002 are skipped too.
                    if (resyncNeeded && header.mode > 0x1002 ||
                            header.mode < 0x1001 ||
                            header.mode > 0x1005 ||
                            !isValidFrameSize(header.width, header.height)) {
                        readPos = groupStart + MAX_HEADER_SIZE;
                        inGroup = false;
                        continue;
                    }

                    resyncNeeded = false;

                    // Modes 0x1001 and 0x1003 carry one segment, 0x1002 and 0x1005 three, and
                    // 0x1004 two.
                    expectedSegments = header.mode == 0x1001 || header.mode == 0x1003 ? 1 :
                            header.mode == 0x1002 || header.mode == 0x1005 ? 3 :
                                    header.mode == 0x1004 ? 2 : 0;
                    segmentIndex = 0;
                    inHeader = true;
                    // groupEnd now lies past the first 20-byte sub-header, so the loop below reads
                    // a size only once its sub-header is fully buffered. Example: mode 0x1004 at
                    // start s, segments of 1000 and 500 bytes, gives s+68, then s+1068, s+1088 for
                    // the next sub-header, and s+1588 at completion.
                    groupEnd += MAX_HEADER_SIZE + 20;//取帧结束点
                }

                for (; writePos >= groupEnd; ) {
                    // The size comes from the sub-header that ends at groupEnd.
                    final int chunkSize =
                            readSegmentSize(buffer,
                                    groupEnd - 20);
                    //从片段的包头获取大小信息。

                    if (chunkSize <= 0) {
                        readPos = groupStart + MAX_HEADER_SIZE;
                        inGroup = false;
                        inHeader = false;
                        break;
                    }
                    groupEnd += chunkSize;
                    segmentIndex++;
                    if (segmentIndex < expectedSegments) {
                        groupEnd += 20;
                    } else {
                        groupComplete = true;
                        System.out.println("groupEndPos = "+groupEnd);
                        break;
                    }
                }
                if (!inGroup) {//片段大小有误，从下一个开始码重新同步
                    continue;
                }
                //数据尚未接收完整
                if (writePos < groupEnd) {
                    // A group longer than the whole buffer can never complete, so everything
                    // buffered is discarded.
                    if (groupEnd - groupStart > capacity) {
                        writePos = 0;
                        readPos = 0;
                        inGroup = false;
                        groupComplete = false;
                        inHeader = false;
                        return DecodeState.STATE_CLOSED;
                    }
                    // The group fits but runs past the buffer's end, so its partial data moves to
                    // offset 0 and groupEnd shifts by the same amount.
                    if (groupEnd > capacity){
                    	System.arraycopy(buffer, groupStart, buffer, 0,
                                writePos - groupStart);
                        
                        writePos -= groupStart;
                        groupEnd -= groupStart;
                        groupStart = 0;
                    }

                    return DecodeState.STATE_FAILED;
                }
                break;
            }
        }

        // A call that resumes a group already complete skips the loop, so the data check happens
        // here.
        if (writePos < groupEnd) {
            return DecodeState.STATE_FAILED;
        }

        // Planes and frame slots are rebuilt when the header's values differ from the cached ones.
        // Each slot gets a Y plane of width*height bytes and U and V planes a quarter of that,
        // e.g. 176x144 gives 25344 and 6336.
        if (variant != header.variant ||
                width != header.width ||
                height != header.height) {
            width = header.width;
            height = header.height;
            variant = header.variant - 0x1000;
            planes = new YuvFrame[slotCount];
            final int ySize = width * height;
            final int uSize = ySize / 4;

            for (int i = 0; i < slotCount; i++) {
                planes[i] = new YuvFrame(ySize, uSize);
                frames[i].attachBuffers(planes[i], width, height, variant);
            }
        }

        // Pictures are decoded from just after the header into the planes; the count decides how
        // many slots are returned.
        decodedCount = parser.decodePictures(
                buffer,
                groupStart + MAX_HEADER_SIZE,
                header.mode,
                planes,
                width,
                height);

        //Copy to FrameData[]
        for (int i = 0; i < decodedCount; i++) {
            // The same FrameData objects are handed out on every call, so their contents change
            // with the next decode.
            out[i] = frames[i];
            System.out.println(out[i].frameNumber);
        }

        inGroup = false;
        groupComplete = false;
        inHeader = false;

        readPos = groupEnd;//读点更新

        // A group ending exactly at capacity empties the buffer; otherwise, with under 1024 bytes
        // free, unread data moves to the front. For example, capacity 5120, writePos 4500 and
        // readPos 4000 move 500 bytes and leave writePos at 500.
        if (groupEnd == capacity) {
            writePos = 0;
            readPos = 0;
        } else if (capacity - writePos < 1024) {//如果剩余长度不足,切除过早部份
            writePos -= readPos;
            System.arraycopy(buffer, readPos, buffer, 0, writePos);
            readPos = 0;
        }

        return decodedCount;
    }

    /**
     * @param pixelBytes 像素字节存储区（Y分量）
     * @param Cb         U分量
     * @param Cr         V分量
     * @param rgb        转换后的RGB存储区
     * @param width      图像宽度
     * @param height     图像高度
     * @return true:成功；数组越界或为空时返回false
     */
    public static boolean toRgb(final byte[] pixelBytes,
                                final byte[] Cb,
                                final byte[] Cr,
                                final int[] rgb,
                                final int width,
                                final int height) {
        // Each inner step fills a 2x2 block from one U and one V sample, so width and height are
        // taken as even. pixel and k track each block's top-left, step down a row and back, and
        // move two pixels right. Out-of-range indices or null arrays end the call with false,
        // possibly after some pixels are written.
        int i = 0;
        int j = 0;
        int R = 0;
        int G = 0;
        int B = 0;
        int Y = 0;
        int U = 0;
        int V = 0;
        int k = 0;
        int l = 0;
        int pixel = 0;
        
        try {
        	//按从上到下的顺序解码
        	for(i=0;i<height;i+=2){
        		for(j=0;j<width;j+=2){
        			//YUV4:2:0，每次处理2x2个像素
        			Y = pixelBytes[k]>=0?(int)pixelBytes[k]:pixelBytes[k]+256;
        			U = Cb[l]>=0?(int)Cb[l]:Cb[l]+256;
        			V = Cr[l]>=0?(int)Cr[l]:Cr[l]+256;
        			
        			// Bytes are first widened to 0..255. Coefficients are scaled by 256, +128
        			// rounds and >>8 divides back, then each channel is clamped to 0..255 and
        			// packed as 0x00RRGGBB. Y=16 with U=V=128 gives 0 in every channel; Y=235
        			// gives (298*219+128)>>8=255.
        			rgb[pixel]=0;
        			R = (298 * (Y - 16) + 409 * (V - 128) + 128) >> 8;
        			rgb[pixel] |= R < 256 ? R < 0 ? 0 : R : 255;
        			rgb[pixel] <<= 8;
        			G = (298 * (Y - 16) - 100 * (U - 128) - 208 * (V - 128) + 128) >> 8;
        			rgb[pixel] |= G < 256 ? G < 0 ? 0 : G : 255;
        			rgb[pixel] <<= 8;
        			B = (298 * (Y - 16) + 516 * (U - 128) + 128) >> 8;
        			rgb[pixel] |= B < 256 ? B < 0 ? 0 : B : 255;

        			Y = pixelBytes[k+1]>=0?(int)pixelBytes[k+1]:pixelBytes[k+1]+256;
        			pixel++;
        			rgb[pixel]=0;
        			R = (298 * (Y - 16) + 409 * (V - 128) + 128) >> 8;
        			rgb[pixel] |= R < 256 ? R < 0 ? 0 : R : 255;
        			rgb[pixel] <<= 8;
        			G = (298 * (Y - 16) - 100 * (U - 128) - 208 * (V - 128) + 128) >> 8;
        			rgb[pixel] |= G < 256 ? G < 0 ? 0 : G : 255;
        			rgb[pixel] <<= 8;
        			B = (298 * (Y - 16) + 516 * (U - 128) + 128) >> 8;
        			rgb[pixel] |= B < 256 ? B < 0 ? 0 : B : 255;

        			// Moves to the pixel directly below the block's top-left.
        			pixel += width - 1;
        			Y = pixelBytes[k+width]>=0?(int)pixelBytes[k+width]:pixelBytes[k+width]+256;
        			rgb[pixel]=0;
        			R = (298 * (Y - 16) + 409 * (V - 128) + 128) >> 8;
        			rgb[pixel] |= R < 256 ? R < 0 ? 0 : R : 255;
        			rgb[pixel] <<= 8;
        			G = (298 * (Y - 16) - 100 * (U - 128) - 208 * (V - 128) + 128) >> 8;
        			rgb[pixel] |= G < 256 ? G < 0 ? 0 : G : 255;
        			rgb[pixel] <<= 8;
        			B = (298 * (Y - 16) + 516 * (U - 128) + 128) >> 8;
        			rgb[pixel] |= B < 256 ? B < 0 ? 0 : B : 255;

        			Y = pixelBytes[k+width+1]>=0?(int)pixelBytes[k+width+1]:pixelBytes[k+width+1]+256;
        			pixel++;
        			rgb[pixel]=0;
        			R = (298 * (Y - 16) + 409 * (V - 128) + 128) >> 8;
        			rgb[pixel] |= R < 256 ? R < 0 ? 0 : R : 255;
        			rgb[pixel] <<= 8;
        			G = (298 * (Y - 16) - 100 * (U - 128) - 208 * (V - 128) + 128) >> 8;
        			rgb[pixel] |= G < 256 ? G < 0 ? 0 : G : 255;
        			rgb[pixel] <<= 8;
        			B = (298 * (Y - 16) + 516 * (U - 128) + 128) >> 8;
        			rgb[pixel] |= B < 256 ? B < 0 ? 0 : B : 255;
        			
        			// Back to the block's first row, two pixels right of its top-left, where the
        			// next block starts.
        			pixel += -width + 1;
        			k += 2;
        			l++;
        		}
        		// Skips the pair's second row, already filled by the block writes.
        		pixel += width;
        		k += width;
        	}
        	return true;
        } catch (IndexOutOfBoundsException e) {
        	return false;
        } catch (NullPointerException e) {
        	return false;
        }
    }

    /**
     * 取得片段包头中的片段大小栏位。
     *
     * @param buffer       缓冲区。
     * @param buf_pos      片段包头的起点。
     * @return 片段大小或-1（若栏位有误）
     */
    private int readSegmentSize(final byte[] buffer,
                                final int buf_pos) {
        // The type at bytes 0..1 is little-endian and must lie in 0x1001..0x1005; the size is
        // little-endian at bytes 16..19. A size above capacity returns -1 and one with the top bit
        // set comes back negative, and the caller treats both as a bad group.
        final int codeType = unsigned(buffer[buf_pos]) +
                (unsigned(buffer[buf_pos + 1]) << 8);
        int segmentSize = 0;

        if (codeType < 0x00001001 || codeType > 0x1005) {
            return -1;
        }

        segmentSize = unsigned(buffer[buf_pos + 16]) +
                (unsigned(buffer[buf_pos + 17]) << 8) +
                (unsigned(buffer[buf_pos + 18]) << 16) +
                (unsigned(buffer[buf_pos + 19]) << 24);

        if (segmentSize > capacity) {
            return -1;
        } else {
            return segmentSize;
        }
    }

    /**
     * 寻找起始码的起点。
     *
     * @param buffer 输入缓冲区。
     * @param start  搜索的起点。
     * @param length 数据结束位置。
     * @return 起始码的位置，找不到时返回-1
     */
    private static int findStartCode(final byte[] buffer,
                                     final int start,
                                     final int length) {
        int stop = 0;

        int i = (start < 0) ? 0 : start;

        // Fewer than four bytes from i to length cannot hold a pattern.
        if (i > length - 4) {
            return -1;
        }
        // 起始码占4个字节，最后3个位置无需检查
        stop = length - 3;

        for (; i < stop; i++) {
            if (buffer[i] == 0x01 &&
                    buffer[i + 1] == 0x00 &&
                    buffer[i + 2] == 0x00 &&
                    buffer[i + 3] == 0x00) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 检查帧的宽高是否为正，且Y分量的大小不超过int范围。
     */
    private static boolean isValidFrameSize(final int frameWidth,
                                            final int frameHeight) {
        // The product is taken as a long so it cannot wrap: 70000x70000 is about 4.9e9, above
        // Integer.MAX_VALUE, and is rejected.
        return frameWidth > 0 && frameHeight > 0 &&
                (long) frameWidth * frameHeight <= Integer.MAX_VALUE;
    }

    /**
     * 将有符号字节转为无符号整数。
     */
    private static int unsigned(final byte value) {
        // For example, -1 becomes 255 and -128 becomes 128.
        return value >= 0 ? value : (int) value + 256;
    }
}
