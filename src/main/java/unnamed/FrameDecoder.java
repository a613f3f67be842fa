/*
 * Decodes a group of pictures from a byte buffer into caller frames. decodePictures reads a record
 * header, decodes the leading picture into frames[bCount], then parses each following record as a
 * B picture into frames 0 onward. Each picture passes through parseFrameHeader, which sets picture
 * type, quantiser and deblocking mode in the shared DecoderContext, and then decodeSlice.
 * decodeSlice rebuilds buffers when the size changes, runs the macroblock loop, deblocks, and for
 * picture types 0 and 2 rotates and pads the reference planes in finishFrame. Interlaced pictures
 * are decoded as two fields read back to back.
 */
package unnamed;

public final class FrameDecoder {
   /**
    * One context lives across calls, so buffers, reference frames and weightNum carry over from
    * one group to the next.
    */
   private DecoderContext context = new DecoderContext();

   /**
    * Returns bCount + 1 pictures decoded, or 0 on any failure; frames needs at least bCount + 1
    * entries, and any width or height remainder below 16 is not decoded because macroblock counts
    * come from a shift by 4.
    */
   public final int decodePictures(byte[] data, int offset, int mode, YuvFrame[] frames, int width, int height) {
      RecordHeader header = new RecordHeader(data, offset);
      int pos = offset + RecordHeader.getSize();
      this.context.width = width;
      this.context.height = height;
      int frameType;
      // mode sets how many B pictures follow the leading one: none for 4097 and 4099, one for
      // 4100, two for 4101.
      switch (mode) {
         case 4097:
            frameType = 0;
            break;
         case 4099:
            frameType = 0;
            break;
         case 4100:
            frameType = 1;
            break;
         case 4101:
            frameType = 2;
            break;
         default:
            ConsoleLog.printLine("error! video group mode 不支持!" + mode);
            return 0;
      }

      // Example: mode 4101 with maxFrames 1 gives bCount 1, so the leading picture goes to
      // frames[1] and one B picture to frames[0].
      int bCount = ArrayUtil.min(frameType, this.context.maxFrames);
      if(this.parseFrameHeader(header) == 0) {
         return 0;
      } else {
         this.context.fieldParity = 0;
         // When interlaced, header.timestamp is the byte length of the first field and dataSize
         // covers both, so the second field gets dataSize - timestamp bytes.
         int sliceLen = this.context.interlaced != 0?header.timestamp:header.dataSize;
         if(this.decodeSlice(data, pos, sliceLen, frames[bCount], 0) != 2) {
            ConsoleLog.printText("Error! decode I or P frame failed!\n");
            return 0;
         } else {
            int cursor = pos + sliceLen;
            if(this.context.interlaced != 0) {
               // After a type-2 first field, swapFields makes the second field's decodeSlice put
               // frameA's back planes, just padded by finishFrame from the first field, in place
               // of frameB's, and the second field then runs as type 0.
               if(this.context.picType == 2) {
                  this.context.swapFields = 1;
                  this.context.picType = 0;
               }

               this.context.fieldParity = 1;
               int secondLen = header.dataSize - header.timestamp;
               if(this.decodeSlice(data, cursor, secondLen, frames[bCount], 0) != 2) {
                  ConsoleLog.printText("Error! decode I or P frame failed!\n");
                  return 0;
               }

               cursor += secondLen;
            }

            // weightDen is 1, 2 or 3 for groups with zero, one or two B pictures; prepareFrame
            // counts weightNum up per B picture.
            this.context.weightDen = frameType + 1;

            for(int bIndex = 0; bIndex < bCount; ++bIndex) {
               // Only a whole record header is checked for room here; the slice lengths that
               // follow are range-checked inside decodeSlice.
               if(cursor < 0 || cursor > data.length - RecordHeader.getSize()) {
                  ConsoleLog.printText("Error! decode B frame failed!\n");
                  return 0;
               }

               // The same header object is reparsed in place for every B record.
               header.parse(data, cursor);
               int next = cursor + RecordHeader.getSize();
               if(this.parseFrameHeader(header) == 0) {
                  return 0;
               }

               this.context.fieldParity = 0;
               int bLen = this.context.interlaced != 0?header.timestamp:header.dataSize;
               if(this.decodeSlice(data, next, bLen, frames[bIndex], 0) != 2) {
                  ConsoleLog.printText("Error! decode B frame failed!\n");
                  return 0;
               }

               cursor = next + bLen;
               if(this.context.interlaced != 0) {
                  this.context.fieldParity = 1;
                  int bLen2 = header.dataSize - header.timestamp;
                  if(this.decodeSlice(data, cursor, bLen2, frames[bIndex], 0) != 2) {
                     ConsoleLog.printText("Error! decode B frame failed!\n");
                     return 0;
                  }

                  cursor += bLen2;
               }
            }

            return bCount + 1;
         }
      }
   }

   /**
    * Decodes one picture or field into frame's planes and returns 2 on success or 0 on failure; a
    * nonzero sliceFlag makes it read an in-band picture header from the bits first.
    */
   private int decodeSlice(byte[] data, int offset, int size, YuvFrame frame, int sliceFlag) {
      // Coefficient storage shared by every macroblock of this slice: 6 blocks of 4 rows of 16
      // shorts, cleared before the macroblock loop.
      short[][][] coeffs = new short[6][4][16];
      int stop = 0;
      byte[] savedLuma = null;
      byte[] savedU = null;
      byte[] savedV = null;
      // The size test uses data.length - offset rather than offset + size, so no sum can overflow
      // int.
      if(offset < 0 || size < 0 || offset > data.length || size > data.length - offset) {
         ConsoleLog.printLine("ERROR: slice out of range, offset:" + offset + " size:" + size + " data length:" + data.length);
         return 0;
      }

      // The bit reader is created once and then re-pointed at each new slice.
      if(this.context.bits == null) {
         this.context.bits = new BitReader(data, offset, size);
      } else {
         this.context.bits.init(data, offset, size);
      }

      if(sliceFlag != 0 && this.parsePictureHeader() == 0) {
         ConsoleLog.printLine("ERROR: Slice Header error!");
         return 0;
      } else if(frame.yPlane.length < this.context.width * this.context.height) {
         ConsoleLog.printLine("Y bufffer is smaller:" + frame.yPlane.length + " than img picture width:" + this.context.width + "height:" + this.context.height);
         return 0;
      } else {
         int mbCols = this.context.width >> 4;
         int mbRows = this.context.height >> 4;
         this.allocateBuffers();
         // frameB's own back planes are kept in locals and put back after the loop.
         if(this.context.swapFields != 0) {
            savedLuma = this.context.frameB.lumaBack;
            savedU = this.context.frameB.chromaBack[0];
            savedV = this.context.frameB.chromaBack[1];
            this.context.frameB.lumaBack = this.context.frameA.lumaBack;
            this.context.frameB.chromaBack[0] = this.context.frameA.chromaBack[0];
            this.context.frameB.chromaBack[1] = this.context.frameA.chromaBack[1];
         }

         // Must follow allocateBuffers, because it writes into chromaPlanes and the per-macroblock arrays
         // that call creates.
         if(this.prepareFrame(frame) == 0) {
            return 0;
         }

         for(int ctx = 0; ctx < 6; ++ctx) {
            for(int row = 0; row < 4; ++row) {
               ArrayUtil.fill(coeffs[ctx][row], (short)0);
            }
         }

         // skipRun and the first modeBuffer entry are reset only on a first field, so a second
         // field does not reset them; type-3 pictures also keep modeBuffer[0].
         if(this.context.fieldParity == 0) {
            this.context.skipRun = 0;
            if(this.context.picType != 3) {
               this.context.modeBuffer[0] = 0;
            }
         }

         this.context.mbIdx = 0;
         this.context.lastQuantRow = -1;
         // The loop counters live in the context so that MacroblockDecoder and IntraPredictor see
         // the current position and pixelX, pixelY.
         for(this.context.mbRow = 0; this.context.mbRow < mbRows; ++this.context.mbRow) {
            for(this.context.mbCol = 0; this.context.mbCol < mbCols; ++this.context.mbCol) {
               this.context.pixelX = this.context.mbCol << 4;
               this.context.pixelY = this.context.mbRow << 4;
               // A result of 0 is handled by copyPrediction, 1 by reconstructMb with the
               // coefficients; any other value ends the picture with 0.
               switch(MacroblockDecoder.decodeMacroblock(this.context, coeffs)) {
               case 0:
                  IntraPredictor.copyPrediction(this.context);
                  break;
               case 1:
                  IntraPredictor.reconstructMb(this.context, coeffs);
                  break;
               default:
                  ConsoleLog.printLine("need to triger error concealment or something here,x:" + this.context.pixelX + " y:" + this.context.pixelY);
                  return 0;
               }

               // Decoding stops early once the reader is more than 4 bytes past its limit. This
               // applies only to type-2 pictures or while lastQuantRow is at most 0. The remaining
               // macroblocks are left as they are and mbIdx is not advanced for the last one.
               if(this.context.bits.bytePos > this.context.bits.limit + 4 && (this.context.picType == 2 || this.context.lastQuantRow <= 0)) {
                  stop = 1;
                  break;
               }

               ++this.context.mbIdx;
            }

            if(stop != 0) {
               break;
            }
         }

         // Deblocking is skipped only for type-3 pictures whose frameFlag is 0.
         if(this.context.picType != 3 || this.context.frameFlag != 0) {
            this.context.deblockMode.filterAll();
         }

         if(this.context.swapFields != 0) {
            this.context.frameB.lumaBack = savedLuma;
            this.context.frameB.chromaBack[0] = savedU;
            this.context.frameB.chromaBack[1] = savedV;
            this.context.swapFields = 0;
         }

         // Only types 0 and 2 update the reference buffers; type-3 pictures are written to the
         // output frame only.
         if(this.context.picType == 2 || this.context.picType == 0) {
            finishFrame(this.context);
         }

         return 2;
      }
   }

   /**
    * Sets quantiser scales, points the context at the output planes, picks frameA for a first
    * field and frameB for a second, and resets per-picture motion state; returns 0 only when
    * setQuantParams rejects qp.
    */
   private int prepareFrame(YuvFrame frame) {
      if(this.setQuantParams() == 0) {
         ConsoleLog.printLine("Error! quant is error:" + this.context.qp);
         return 0;
      } else {
         this.context.lumaPlane = frame.yPlane;
         this.context.chromaPlanes[0] = frame.uPlane;
         this.context.chromaPlanes[1] = frame.vPlane;
         if(this.context.fieldParity == 1) {
            this.context.refFrames = this.context.frameB;
         } else {
            this.context.refFrames = this.context.frameA;
         }

         // For type 3, weightNum is bumped only on the first field. Any other picture type
         // resets it to 0 and clears the current frame's motion vectors and modes.
         if(this.context.picType == 3) {
            // A B picture clears both lists of motion vectors and scaled vectors on every field,
            // and marks every flag -1 as empty.
            ArrayUtil.fill(this.context.scaledFwd, (byte)0);
            ArrayUtil.fill(this.context.scaledBwd, (byte)0);
            ArrayUtil.fill(this.context.mvsL0, (byte)0);
            ArrayUtil.fill(this.context.mvsL1, (byte)0);
            ArrayUtil.fill(this.context.mvFlagsL0, (byte) -1);
            ArrayUtil.fill(this.context.mvFlagsL1, (byte) -1);
            if(this.context.fieldParity != 0) {
               return 1;
            }

            ++this.context.weightNum;
         } else {
            // Only the chosen reference buffer is cleared, with vectors at 0 and modes at -1 as
            // empty.
            ArrayUtil.fill(this.context.refFrames.motionVectors, (byte)0);
            ArrayUtil.fill(this.context.refFrames.mbModes, (byte) -1);
            this.context.weightNum = 0;
         }

         return 1;
      }
   }

   /**
    * Reads an in-band picture header; width and height are coded in macroblocks, so a coded 11
    * gives 176 pixels. Returns 0 for a nonzero temporal reference or a picture type other than 0,
    * 2 or 3.
    */
   private int parsePictureHeader() {
      int[] outValue = new int[1];
      this.context.bits.readPrefixCode(outValue);
      int temporalRef = this.context.bits.readValue();
      if(temporalRef != 0) {
         ConsoleLog.printLine("Unsupported value %d in Picture Header TemporalReferenceType" + temporalRef);
         return 0;
      } else {
         this.context.bits.readValue();
         // Size, flags and filter fields are present only when this value is nonzero; otherwise
         // the previous settings stay.
         if(this.context.bits.readValue() != 0) {
            int widthMb = this.context.bits.readValue();
            this.context.width = widthMb * 16;
            int heightMb = this.context.bits.readValue();
            this.context.height = heightMb * 16;
            this.context.encoderFlags = this.context.bits.readValue();
            outValue[0] = this.context.bits.readValue();
            // A coded 0 keeps the full filter, and any other value n selects the partial filter
            // with lfIdc n - 1.
            if(outValue[0] == 0) {
               this.context.lfIdc = 0;
               this.context.deblockMode = new DeblockFilter(this.context);
            } else {
               this.context.lfIdc = outValue[0] - 1;
               this.context.deblockMode = new DeblockPartial(this.context);
            }

            ConsoleLog.printLine("encoder flags = " + this.context.encoderFlags);
         }

         this.context.picType = this.context.bits.readValue();
         if(this.context.picType != 3 && this.context.picType != 0 && this.context.picType != 2) {
            ConsoleLog.printLine("Unsupported value  in Picture Type:" + this.context.picType);
            return 0;
         } else {
            this.context.fieldParity = 0;
            // Encoder flag 32 marks field coding, and only then is the field bit present.
            if((this.context.encoderFlags & 32) != 0) {
               if(this.context.bits.readValue() != 0) {
                  this.context.fieldParity = 1;
               } else {
                  this.context.fieldParity = 0;
               }
            }

            // The remaining eight values are read to advance the reader; only the third, qp, is
            // kept.
            this.context.bits.readValue();
            this.context.bits.readValue();
            this.context.qp = this.context.bits.readValue();
            this.context.bits.readValue();
            this.context.bits.readValue();
            this.context.bits.readValue();
            this.context.bits.readValue();
            this.context.bits.readValue();
            return 1;
         }
      }
   }

   /**
    * Converts context.qp into luma and chroma scale entries from tables indexed by [index /
    * 6][index % 6]. Without flag 4 the index is qp + 8 over qp -8..39, so qp 20 gives 28, row 4,
    * column 4. Returns 0 when qp is out of range or the chroma row falls below 1.
    */
   private int setQuantParams() {
      int row;
      int col;
      short[][][] table;
      if((this.context.encoderFlags & 4) != 0) {
         this.context.qpMax = 51;
         this.context.qpMin = 0;
         // With flag 4, qp is offset by 12 and must land in 0..51.
         int qpIndex = this.context.qp + 12;
         if(qpIndex < this.context.qpMin || qpIndex > this.context.qpMax) {
            return 0;
         }

         int scaleRow;
         int scaleCol;
         short[][][] scaleTable;
         if((this.context.encoderFlags & 8) != 0) {
            // The row drops by 2, which rejects qpIndex below 12, i.e. qp below 0; qp 10 gives
            // index 22, row 1, column 4.
            scaleRow = (qpIndex - this.context.qpMin) / 6 - 2;
            scaleCol = (qpIndex - this.context.qpMin) % 6;
            if(scaleRow < 0) {
               return 0;
            }

            scaleTable = DeblockTables.levelScaleExtShifted;
         } else {
            scaleRow = (qpIndex - this.context.qpMin) / 6;
            scaleCol = (qpIndex - this.context.qpMin) % 6;
            scaleTable = DeblockTables.levelScaleExt;
         }

         this.context.lumaQp = scaleTable[scaleRow][scaleCol];
         // The extended chroma map is indexed by qpIndex directly; the chroma row is below 1, and
         // rejected, when the mapped value is under 6.
         int mappedQp = DeblockTables.chromaQpExt[qpIndex];
         row = (mappedQp - this.context.qpMin) / 6;
         col = (mappedQp - this.context.qpMin) % 6;
         if(row < 1) {
            return 0;
         }

         table = DeblockTables.levelScaleExt;
      } else {
         this.context.qpMax = 39;
         this.context.qpMin = -8;
         int qpValue = this.context.qp;
         if(qpValue < this.context.qpMin || qpValue > this.context.qpMax) {
            return 0;
         }

         int scaleRow = (qpValue - this.context.qpMin) / 6;
         int scaleCol = (qpValue - this.context.qpMin) % 6;
         this.context.lumaQp = DeblockTables.levelScale[scaleRow][scaleCol];
         // The plain chroma map is indexed by qp + 8; a mapped value under -2 gives a chroma row
         // below 1 and is rejected.
         int mappedQp = DeblockTables.chromaQp[qpValue - this.context.qpMin];
         row = (mappedQp - this.context.qpMin) / 6;
         col = (mappedQp - this.context.qpMin) % 6;
         if(row < 1) {
            return 0;
         }

         table = DeblockTables.levelScale;
      }

      this.context.chromaQp = table[row][col];
      return 1;
   }

   /**
    * Turns a record header into context state: pictureType 4099, 4100 and 4101 become picType 2, 0
    * and 3. Returns 0 for any other type, an encoderVersion above 4 on type 2, flag 16 set, or an
    * lfIdc outside 0..2.
    */
   private int parseFrameHeader(RecordHeader header) {
      if(header.pictureType == 4099) {
         this.context.picType = 2;
      } else if(header.pictureType == 4100) {
         this.context.picType = 0;
      } else {
         if(header.pictureType != 4101) {
            ConsoleLog.printLine("ERROR! picture type %x is error\n" + header.pictureType);
            return 0;
         }

         this.context.picType = 3;
      }

      if(this.context.picType == 2 && header.encoderVersion > 4) {
         ConsoleLog.printLine("ERROR! new examplecorp h.264 jm encoder version");
         return 0;
      }

      this.context.qp = header.qp;
      this.context.encoderFlags = header.encoderFlags;
      if((this.context.encoderFlags & 16) != 0) {
         ConsoleLog.printText("ERROR! Don't support VLC mode\n");
         return 0;
      }

      // Header lfIdc 0 picks the full filter; 1 and 2 pick the partial one with context lfIdc 0
      // and 1.
      switch(header.lfIdc) {
      case 0:
         this.context.lfIdc = 0;
         this.context.deblockMode = new DeblockFilter(this.context);
         break;
      case 1:
         this.context.lfIdc = 0;
         this.context.deblockMode = new DeblockPartial(this.context);
         break;
      case 2:
         this.context.lfIdc = 1;
         this.context.deblockMode = new DeblockPartial(this.context);
         break;
      default:
         ConsoleLog.printLine("ERROR! LFIdc %d is error:" + header.lfIdc);
         return 0;
      }

      // The field-flag check and the settings log run only for type-2 pictures.
      if(this.context.picType == 2) {
         // the interlace setting must agree with the field coding flag of the encoder
         if((this.context.interlaced != 0 ? 1 : 0) != ((this.context.encoderFlags & 32) != 0 ? 1 : 0)) {
            ConsoleLog.printLine("ERROR! 场编码标志错误");
            return 0;
         }

         ConsoleLog.printLine("Encoder version :" + header.encoderVersion + ", encoder flag:" + header.encoderFlags + ", interpolate:" + ((this.context.encoderFlags & 1) != 0 ? "6tap" : (this.context.encoderFlags & 2) != 0 ? "bicubic" : "bilinear") + ", deblock filter LFIdc:" + header.lfIdc + ", qp: " + this.context.qp);
         if(this.context.interlaced != 0) {
            ConsoleLog.printLine("interlace coding");
         }
      }

      return 1;
   }

   private void allocateBuffers() {
      int w = this.context.width;
      int h = this.context.height;
      int mbCount = (w >> 4) * (h >> 4);
      // Buffers are rebuilt only when the size changes, so per-picture state survives between
      // pictures of the same size. Motion arrays take 2 bytes per macroblock, modeBuffer 4 and
      // predModes 16.
      if(w != this.context.prevWidth || h != this.context.prevHeight) {
         this.context.prevWidth = w;
         this.context.prevHeight = h;
         // chromaPlanes holds only references; prepareFrame points them at the output frame's U
         // and V planes.
         this.context.chromaPlanes = new byte[2][];
         this.context.mbs = new ShortOffset[mbCount];

         for(int mbIndex = 0; mbIndex < mbCount; ++mbIndex) {
            this.context.mbs[mbIndex] = new ShortOffset();
         }

         this.context.predModes = new byte[mbCount * 16];
         this.context.mvFlagsL0 = new byte[mbCount];
         this.context.mvFlagsL1 = new byte[mbCount];
         this.context.mvsL0 = new byte[mbCount * 2];
         this.context.mvsL1 = new byte[mbCount * 2];
         this.context.scaledFwd = new byte[mbCount * 2];
         this.context.scaledBwd = new byte[mbCount * 2];
         this.context.frameA = new FrameBuffer(this.context.width, this.context.height);
         // frameB exists only if interlaced was set when the size last changed.
         if(this.context.interlaced != 0) {
            this.context.frameB = new FrameBuffer(this.context.width, this.context.height);
         }

         this.context.modeBuffer = new byte[mbCount * 4];
      }

   }

   // Copies one row and repeats its first and last pixel pad times on each side.
   private static void padRow(byte[] dst, int dstPos, byte[] src, int srcPos, int length, int pad) {
      byte first = src[srcPos];

      int k2;
      for(k2 = 0; k2 < pad; ++k2) {
         dst[dstPos++] = first;
      }

      System.arraycopy(src, srcPos, dst, dstPos, length);
      k2 = dstPos + length;
      // A destination row spans length + 2 * pad bytes starting at dstPos.
      byte last = src[srcPos + length - 1];

      for(int k3 = 0; k3 < pad; ++k3) {
         dst[k2++] = last;
      }

   }

   /**
    * Source row r lands at destination row r + 16, column 16. The 16 rows above repeat source row
    * 0 and the 16 below repeat the last row, filling (width + 32) by (height + 32) bytes as
    * FrameBuffer allocates.
    */
   private static void padLumaPlane(int width, int height, byte[] src, byte[] dst) {
      int stride = width + 32;
      padRow(dst, 0, src, 0, width, 16);
      int srcPos = width;
      int dstPos = stride;
      int copyFrom = 0;

      int row;
      for(row = 0; row < 16; ++row) {
         System.arraycopy(dst, copyFrom, dst, dstPos, stride);
         dstPos += stride;
      }

      // srcPos steps by width, so src must be a tightly packed width by height plane.
      for(row = 1; row < height; srcPos += width) {
         padRow(dst, dstPos, src, srcPos, width, 16);
         ++row;
         dstPos += stride;
      }

      copyFrom = dstPos - stride;

      for(row = 0; row < 16; dstPos += stride) {
         System.arraycopy(dst, copyFrom, dst, dstPos, stride);
         ++row;
      }

   }

   /**
    * Same layout as padLumaPlane with 8 pixels of padding, so the result is (width + 16) by
    * (height + 16), exactly a quarter of the padded luma size.
    */
   private static void padChromaPlane(int width, int height, byte[] src, byte[] dst) {
      int stride = width + 16;
      padRow(dst, 0, src, 0, width, 8);
      int srcPos = width;
      int dstPos = stride;
      int copyFrom = 0;

      int row;
      for(row = 0; row < 8; ++row) {
         System.arraycopy(dst, copyFrom, dst, dstPos, stride);
         dstPos += stride;
      }

      for(row = 1; row < height; srcPos += width) {
         padRow(dst, dstPos, src, srcPos, width, 8);
         ++row;
         dstPos += stride;
      }

      copyFrom = dstPos - stride;

      for(row = 0; row < 8; dstPos += stride) {
         System.arraycopy(dst, copyFrom, dst, dstPos, stride);
         ++row;
      }

   }

   /**
    * Swaps each reference plane with its back copy, then pads the decoded output into the back
    * set. Afterwards the back planes hold the picture just decoded and the current planes hold
    * what the back set held before, so the pair keeps this FrameBuffer's two latest reference
    * pictures.
    */
   private static void finishFrame(DecoderContext ctx) {
      int width = ctx.width;
      int height = ctx.height;
      FrameBuffer frame = ctx.refFrames;
      byte[] luma = frame.luma;
      frame.luma = frame.lumaBack;
      frame.lumaBack = luma;
      byte[] chroma0 = frame.chroma[0];
      frame.chroma[0] = frame.chromaBack[0];
      frame.chromaBack[0] = chroma0;
      byte[] chroma1 = frame.chroma[1];
      frame.chroma[1] = frame.chromaBack[1];
      frame.chromaBack[1] = chroma1;

      // A plane too small for its indices is only reported; by then the swap has already happened,
      // and that plane may be left partly padded.
      try {
         padLumaPlane(width, height, ctx.lumaPlane, frame.lumaBack);
         padChromaPlane(width / 2, height / 2, ctx.chromaPlanes[0], frame.chromaBack[0]);
         padChromaPlane(width / 2, height / 2, ctx.chromaPlanes[1], frame.chromaBack[1]);
      } catch (ArrayIndexOutOfBoundsException e1) {
         e1.printStackTrace();
      }

   }

}
