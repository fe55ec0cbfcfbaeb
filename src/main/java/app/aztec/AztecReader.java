/*
 * Finds and decodes an Aztec symbol in a binarized image by running the detector up to twice:
 * first with detect(false), then with detect(true) only if the first pass left no decoder result.
 * The decoded text, raw bytes and corner points are then wrapped in a zxing Result. When both
 * passes fail, an exception recorded by the first pass is rethrown in preference to the second
 * pass's own. Each decode builds its own detector and decoder and no fields are kept, so reset has
 * nothing to clear.
 */
package app.aztec;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.DecoderResult;

import decoder.AztecDecoder;

import detector.AztecDetector;

import o9.h_2;
import o9.m_2;

/**
 * This implementation can detect and decode Aztec codes in an image.
 *
 */
public final class AztecReader implements Reader {
  
  /**
   * Locates and decodes an Aztec code in an image.
   *
   * @return a Result that decodes an Aztec code.
   */
  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
    throws m_2, h_2 {
    
    AztecDetector detector = new AztecDetector(image.getBlackMatrix());   
    
    // These hold whichever of the two exception types the first pass threw, so it can be reported
    // if the second pass also fails.
    h_2 lastFormatException = null;
    m_2 lastNotFoundException = null;
    
    DecoderResult decoderResult = null;
    
    ResultPoint[] points = null;
    
    try {
    	AztecDetectorResult detectorResult = detector.detect(false);
    	points = detectorResult.getPoints();
    	decoderResult = new AztecDecoder().decode(detectorResult);
    } catch (m_2 e) {
    	lastNotFoundException = e;
    } catch (h_2 e) {
    	lastFormatException = e;
    }
   
    // decoderResult is null here only when the first pass ended without a result. points is
    // overwritten, so the callback and the Result get the corners from the pass that actually
    // decoded.
    try {
        if (decoderResult == null) {
        	AztecDetectorResult detectorResult = detector.detect(true);
        	points = detectorResult.getPoints();
        	decoderResult = new AztecDecoder().decode(detectorResult);
        }
    } catch (m_2 | h_2 e) {
    	// A first-pass m_2 wins over a first-pass h_2. The second pass's own exception is thrown
    	// only when the first pass recorded neither.
    	if (lastNotFoundException != null) {
    		throw lastNotFoundException;
    	}
    	
    	if (lastFormatException != null) {
    		throw lastFormatException;
    	}
    	throw e;
    }

    // Every corner point of the decoding pass is reported to the caller's callback, but only when
    // the hints map carries one.
    if (hints != null) {
    	ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
    	if (rpcb != null) {
    		for (ResultPoint point : points) {
    			rpcb.foundPossibleResultPoint(point);
    		}
    	}
    }
       
    Result result = new Result(decoderResult.getText(), 
    		                   decoderResult.getRawBytes(), 
    		                   decoderResult.getNumBits(), 
    		                   points, 
    		                   BarcodeFormat.AZTEC,  
    		                   System.currentTimeMillis());
    // Byte segments and the error correction level are attached as metadata only when the decoder
    // supplied them, so a Result may lack either key.
    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;  
    
  }

  @Override
  public void reset() {
    // do nothing
  }


}
