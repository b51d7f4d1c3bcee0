package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class BoardCanvas extends GameCanvas { 
  static BoardCanvas instance;
  static int screenWidth; 
  static int screenHeight;
  static int centerX;
  
  static int mode2 = 0;
  static boolean dirty = false; 
  
  static String message = "";
  static Image images[] = new Image[184];
  static final int rowStrides[] = { 0, 32, 64 };

  static Font defaultFont = Font.getDefaultFont(); 
  
  static final int cellCount = "".length(); 
  static final int boardSlot = BoardCanvas.charStep + 1;
  
  static int loadProgress; 
  static long lastRepaintTime; 
  static long startTime; 

  final static Random random;
  
  private static void updateProgress(int progress) {     
    if(loadProgress < 0 && progress >= 0) { 
      startTime = System.currentTimeMillis(); 
    }

    if(progress >= 0 && !dirty) {       
      long sleepTime; 
      loadProgress = progress; 

      long currentTime = System.currentTimeMillis(); 
      if((sleepTime = 5 * 1000 * loadProgress / 100 - (currentTime - startTime)) > 0) {
        try {
          Thread.sleep(sleepTime);
        } catch(Exception exception) {}
      }

      if(currentTime - lastRepaintTime > 100) { 
        instance.repaint(); 
        instance.serviceRepaints(); 
        lastRepaintTime = currentTime;      
      }
    } 

    if(progress < 0) { 
      loadProgress = 100; 
      instance.repaint(); 
      instance.serviceRepaints(); 
      loadProgress = progress;
      releaseImages();
    }
  }

  public static boolean saveRecord(String recordId, byte data[], int offset, int length) { 
    boolean success = false;     
    RecordStore recordStore = null;

    try { RecordStore.deleteRecordStore("Chuzzle" + recordId); } catch(Exception exception) {}
    try {
      recordStore = RecordStore.openRecordStore("Chuzzle" + recordId, true);
      recordStore.addRecord(data, offset, length);            
      recordStore.closeRecordStore();
      success = true; 
    } catch(Exception exception) {}

    return success; 
  }

  public static boolean deleteRecord(String recordId) { 
    boolean success = false;

    try { 
      RecordStore.deleteRecordStore("Chuzzle" + recordId);
      success = true; 
    } catch(Exception exception) {}

    return success; 
  }

  public static byte []loadRecord(String recordId) { 
    RecordStore recordStore = null; 
    byte data[] = null;

    try {
      recordStore = RecordStore.openRecordStore("Chuzzle" + recordId, false); 
      data = recordStore.getRecord(1);
      recordStore.closeRecordStore();
    } catch(Exception exception) {}

    return data; 
  }

  private static boolean recordExists(String recordId) {
    RecordStore recordStore = null;
    boolean success; 

    try {
      recordStore = RecordStore.openRecordStore("Chuzzle" + recordId, false);
      recordStore.closeRecordStore();
      success = true;
    } catch(Exception exception) {
      success = false;
    }
    return success; 
  }

  private static int readFully(InputStream inputStream, byte buffer[], int offset, int length) {
    int bytesReceived; 
    int bytesRead = 0;

    try { 
      if(inputStream != null && buffer != null && (length + offset <= buffer.length)) {
        while(bytesRead < length) {
          if((bytesReceived = inputStream.read(buffer, offset + bytesRead, length - bytesRead)) > 0) {
            bytesRead += bytesReceived; 
          } else {
            break;
          }
        }
      }
    } catch(Exception exception) { }

    return bytesRead > 0 ? bytesRead : -1;
  }

  private static int nextRandom(int bound, Random random) {
    return (random.nextInt() & 0x7FFFFFFF) % bound;
  }

  static int randomInt(int bound) { 
    return nextRandom(bound, random);
  }

  private static void loadImages(int mask, boolean selected) { 
    boolean needSeek;
    int byteCount = 0, value0, value1;
    InputStream inputStream = message.getClass().getResourceAsStream(message);
    DataInputStream dataInputStream = new DataInputStream(inputStream);
    
    try { 
      
      byte buffer[] = new byte[11068];      
      for(int index = 0; index < 184; index++) { 
        needSeek = !(selected | (dataInputStream.readInt() & mask) != 0); 
        if((value1 = dataInputStream.readUnsignedShort()) != 0) {          
          value0 = dataInputStream.readInt(); 
          if(!(needSeek & ((value0 & mask) == 0))) { 
            value1 = byteCount = value1;
            readFully(dataInputStream, buffer, 0, value1); 
          } else {
            dataInputStream.skipBytes(value1);
          }
        }
        if(!needSeek & (images[index] == null)) {     
          loadImage(index, buffer, 0, byteCount);
          updateProgress(index * 100 / 184);    
        }
      } 

      dataInputStream.close();
    } catch(Exception exception) { } 

    updateProgress(-1); 
  }

  private static int findImageIndex(int position, int mask, int scale) {
    while("".charAt(position) != 0) { position--; }    
    do {
      if(images[position] != null) { 
        if(((mask ^ ("".charAt(position))) & ~scale) == 0) { 
          return position; 
        }
      }
    } while(++position < "".length() && "".charAt(position) != 0); 
    return -1;
  }

  static byte tableData[];
  static short tableOffsets[]; 

  private static void loadTableHeader() {    
    InputStream inputStream = message.getClass().getResourceAsStream("");
    tableData = new byte[1382];
    readFully(inputStream, tableData, 0, 1382);

    byte headerLength = tableData[0];
    short position = 1; 
    tableOffsets = new short[headerLength];

    for(int index = 0; index < headerLength; index++) {      
      byte tableLength = tableData[position]; 
      tableOffsets[index] = position;
      position += 1 + (tableLength * 6);
    } 
  }

  static byte outputBuffer[]; 

  private static byte []decodeSprite(byte sprite[], int origin, int length, int flags) {
    if(flags == 0) {
      return sprite;
    }

    int index = origin;
    int outputIndex = 0;

    if(outputBuffer == null) {
      outputBuffer = new byte[11068];      
      System.arraycopy(sprite, index, outputBuffer, 0, 8);
    }

    boolean invertImage = (flags & 1) != 0;
    boolean mirrorImage = (flags & 2) != 0;
    boolean recolorImage = (flags & 4) != 0;

    int colorCount = 0;     
    int width = 0; 
    int height = 0;
    int bitmapData = 0;
    int rowStride = 0;
    int bitDepth = 0;
    int colorTableIndex = flags >> 8;
    int bytesPerByte = 0;

    index += 8;
    outputIndex += 8;

    while(index < origin + length - 8) {

      if(!recolorImage && !invertImage && !mirrorImage) {
        System.arraycopy(sprite, index, outputBuffer, outputIndex, length - index);
        break; 
      }

      int chunkLength = readInt(sprite, index, 4);
      int chunkId = readInt(sprite, index + 4, 4);

      System.arraycopy(sprite, index, outputBuffer, outputIndex, chunkLength + 12);
      // PLTE chunk: swap matching palette colours
      if(recolorImage && chunkId == 1347179589) {
        int colorTableOffset = tableOffsets[colorTableIndex];
        colorCount = tableData[colorTableOffset++] & 0xFF;

        for(int colorIndex = 0; colorIndex < chunkLength / 3; colorIndex++) {  
          byte r0 = outputBuffer[outputIndex + 8 + colorIndex * 3];
          byte g0 = outputBuffer[outputIndex + 8 + colorIndex * 3 + 1];
          byte b0 = outputBuffer[outputIndex + 8 + colorIndex * 3 + 2];
          int matchIndex = -1;
          
          for(int compare = 0; compare < colorCount; compare++) {
            if(r0 == tableData[colorTableOffset + compare * 6] && 
                g0 == tableData[colorTableOffset + compare * 6 + 1] && 
                b0 == tableData[colorTableOffset + compare * 6 + 2]) {
              matchIndex = compare;
              break;
            }
          }

          int paletteOffset = colorTableOffset + 6 * matchIndex;
          if(matchIndex != -1) {             
            System.arraycopy(tableData, paletteOffset + 3, outputBuffer, outputIndex + 8 + colorIndex * 3, 3);
          }
        } 

        int crc32Value = crc32(outputBuffer, outputIndex + 4, chunkLength + 4);
        writeInt(outputBuffer, crc32Value, outputIndex + chunkLength + 8, 4);  
        recolorImage = false; 
      } else if(invertImage | mirrorImage) {
        // IHDR chunk: image geometry
        if(chunkId == 1229472850) { 
          width = readInt(sprite, index + 8, 4);
          height = readInt(sprite, index + 12, 4);
          bitDepth = sprite[index + 16]; 
          
          bytesPerByte = 8 / bitDepth;
          bitmapData = (1 << bitDepth) - 1;

          rowStride = width * bitDepth / 8 + 1;
          if(((width * bitDepth) % 8) != 0) {
            rowStride++;
          }
        // IDAT chunk: flip the uncompressed pixel rows in place
        } else if(chunkId == 1229209940) { 
          int pixelIndex, outerLimit, innerLimit, bitsRead;
          int pixelDataOffset = outputIndex + 15;
          
          if(invertImage) {             
            outerLimit = width / 2 + width % 2;          
            innerLimit = height;
          } else { 
            outerLimit = width;          
            innerLimit = height / 2 + height % 2;
          }

          if(mirrorImage & invertImage & ((width % 2) != 0)) { 
            bitsRead = 1; 
          } else {
            bitsRead = 0; 
          }

          for(int outerIndex = 0; outerIndex < outerLimit; outerIndex++) { 
            if(bitsRead != 0 && (outerIndex == outerLimit - 1)) { 
              innerLimit /= 2;
            }

            for(int innerIndex = 0; innerIndex < innerLimit; innerIndex++) {
              if(bitsRead != 0 && (outerIndex == outerLimit - 1) && 
                  innerIndex > height / 2) {
                break;
              }

              pixelIndex = innerIndex * rowStride + 1 + outerIndex / bytesPerByte;
              int bitShift0 = outerIndex % bytesPerByte;

              int swapIndex, swapShift;
              int position0, position1;
              if(mirrorImage & invertImage) {                 
                swapIndex = (height - innerIndex - 1) * rowStride + 1 + (width - outerIndex - 1) / bytesPerByte;
                swapShift = (width - outerIndex - 1) % bytesPerByte;
              } else if(invertImage) {
                swapIndex = innerIndex * rowStride + 1 + (width - outerIndex - 1) / bytesPerByte;
                swapShift = (width - outerIndex - 1) % bytesPerByte;
              } else {
                swapIndex = (height - innerIndex - 1) * rowStride + 1 + outerIndex / bytesPerByte;
                swapShift = outerIndex % bytesPerByte;
              }

              int bitShift1 = (bytesPerByte - swapShift - 1) * bitDepth;
              bitShift0 = (bytesPerByte - bitShift0 - 1) * bitDepth;
              
              position0 = pixelIndex + pixelDataOffset;
              position1 = swapIndex + pixelDataOffset;

              int bitValue0 = (outputBuffer[position0] >> bitShift0) & bitmapData;
              int bitValue1 = (outputBuffer[position1] >> bitShift1) & bitmapData;

              outputBuffer[position0] &= ~(bitmapData << bitShift0);
              outputBuffer[position1] &= ~(bitmapData << bitShift1);
              outputBuffer[position0] |= (bitValue1 << bitShift0);
              outputBuffer[position1] |= (bitValue0 << bitShift1);
            }
          }

          pixelIndex = adler32(outputBuffer, pixelDataOffset, chunkLength - 11);
          writeInt(outputBuffer, pixelIndex, outputIndex + chunkLength + 4, 4);
          pixelIndex = crc32(outputBuffer, outputIndex + 4, chunkLength + 4);
          writeInt(outputBuffer, pixelIndex, outputIndex + chunkLength + 8, 4);  

          invertImage = false; 
          mirrorImage = false; 
        }
      }

      index += chunkLength + 12;
      outputIndex += chunkLength + 12;  
    }

    return outputBuffer;
  }

  public static final int readInt(byte data[], int position, int size) {
    int result = 0;
    int shift = (size - 1) * 8;
    for(int index = 0; index < size; index++) {
      result |= (data[position + index] & 0xFF) << (shift - (8 * index));
    } 

    return result;
  }

  public static void writeInt(byte data[], int value, int position, int size) {
    int shift = (size - 1) * 8;
    for(int index = 0; index < size; index++) {
      data[position + index] = (byte) ((value >> (shift - (8 * index))) & 0xFF);
    } 
  }

  public static final long readLong(byte data[], int position, int size) {
    long result = 0;
    int shift = (size - 1) * 8;
    for(int index = 0; index < size; index++) {
      result |= ((long) data[position + index] & 0xFF) << (shift - (8 * index));
    } 

    return result;
  }

  public static void writeLong(byte data[], long value, int position, int size) {
    int shift = (size - 1) * 8;
    for(int index = 0; index < size; index++) {
      data[position + index] = (byte) ((value >> (shift - (8 * index))) & 0xFF);
    } 
  }

  public static char readChar(byte data[], int position) {
    return (char) ((data[position] & 0xFF) + (data[position + 1] << 8));
  }

  public static void writeChar(byte data[], char character, int position) {
    data[position] = (byte) (character & 0xFF);
    data[position + 1] = (byte) ((character >> 8) & 0xFF);
  }

  private static int crcTable[]; 
  
  private static int crc32(byte data[], int position, int size) {
    int index, c, crc;

    if(crcTable == null) {
      crcTable = new int[256];    
      for(int i = 0; i <= 255; i++) {
        c = i;
        for(int k = 8; k > 0; k--) { 
          if((c & 1) == 1) {
            c = 0xEDB88320 ^ (c >>> 1);
          } else {
            c = c >>> 1;
          }
        }
        crcTable[i] = c;
      }
    }

    crc = 0xFFFFFFFF;
    index = position;

    while(size-- != 0) {
      crc = crcTable[(crc ^ data[index++]) & 0xFF] ^ (crc >>> 8);
    }

    return crc ^ 0xFFFFFFFF;
  }

  private static int adler32(byte data[], int position, int size) {
    int s1 = 1, s2 = 0;
    int index = position;
    int endIndex = position + size;

    while(index < endIndex) {
      s1 += data[index++] & 0xFF;
      s1 %= 65521;
      s2 += s1;
      s2 %= 65521;
    }

    return (s2 << 16) + s1; 
  }

  private static int countBits(int value) {
    int result = 0;
    if(value < 0) {
      result++;
      value &= Integer.MAX_VALUE;
    }

    while(value != 0) {
      value = value & (value - 1);
      result++;
    }

    return result;
  }

  static int lowestSetBitFrom(long value, int from) {
    int result = 0;
    value >>= from;

    while(value != 0) {
      if((value & 1) == 1) {
        return from + result;
      } else {
        value >>= 1;
        result++;
      }
    }

    return -1;
  } 

  static int highestSetBit(long value) {    
    if(value == 0) {
      return -1;
    }

    // smear the highest bit downwards, then count the ones below it
    long t0 = value | (value >> 1);    
    long t1 = t0 | (t0 >> 2);
    long t2 = t1 | (t1 >> 4);
    long t3 = t2 | (t2 >> 8);
    long t4 = t3 | (t3 >> 16);
    long t5 = t4 | (t4 >> 32);
    t5 >>= 1;

    return countLongBits(t5);
  } 

  static int countLongBits(long value) {
    value = value - ((value >>> 1) & 0x5555555555555555L); 
    value = (value & 0x3333333333333333L) + ((value >>> 2) & 0x3333333333333333L); 
    value = (value + (value >>> 4)) & 0x0f0f0f0f0f0f0f0fL; 
    return (int) ((value * 0x0101010101010101L) >>> 56); 
  }
}
