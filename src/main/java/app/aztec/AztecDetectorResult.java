/*
 * Carries the outcome of Aztec detection. The zxing DetectorResult base holds the bit matrix and
 * result points, and this class adds whether the symbol is compact, its data block count and its
 * layer count, all fixed at construction and read through getters.
 */
package app.aztec;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

/**
 * 
 * Is used to transfer the results of Aztec detection
 */
public final class AztecDetectorResult extends DetectorResult {
	
	private final boolean compact;
	private final int datablocks;
	private final int layers;

	public AztecDetectorResult(BitMatrix bits, 
            ResultPoint[] points,
            boolean compact,
            int datablocks,
            int layers) {
		super(bits, points);
		this.compact = compact;   
		this.datablocks = datablocks;
		this.layers = layers;
	}

	public int getDatablocks() {
		return this.datablocks;
	}

	public int getLayers() {
		return this.layers;
	}

	public boolean isCompact() {
		return this.compact;
	}

}
