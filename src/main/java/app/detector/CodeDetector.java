/*
 * Locates a code in a binary image and samples it into a module grid. detect() takes four corners
 * from a WhiteRectangleDetector, counts colour changes along each side with countTransitions, and
 * takes the two sides with the fewest changes as meeting at a shared corner, which
 * orderBestPatterns then places between its two neighbours. The remaining point is the fourth
 * corner. Changes along the sides to it size the grid, an alignment helper chosen by squareness
 * may move it, and sampleGrid reads the modules.
 */
package app.detector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;

import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;

public final class CodeDetector {

  private final BitMatrix image;
  private final WhiteRectangleDetector finderDetector;

  public CodeDetector(BitMatrix image) throws NotFoundException {
    this.image = image;
    this.finderDetector = new WhiteRectangleDetector(image);
  }

  /**
   * Builds two candidates one module beyond bottomRight. c1 continues bottomLeft→bottomRight by
   * the module width (topLeft–topRight length over dimension), and c2 continues
   * topRight→bottomRight by the module height. A 100-pixel edge with dimension 20 gives a 5-pixel
   * step. A candidate outside the image is dropped, and null means both were. If both remain, the
   * one whose counts from bottomLeft and from topRight differ least wins, with ties going to c1.
   */
  private ResultPoint findAlignment(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft, ResultPoint bottomRight, int dimension) {
    float dx = distance(topLeft, topRight) / (float) dimension;
    int dy = distance(bottomLeft, bottomRight);

    ResultPoint c1 = new ResultPoint(bottomRight.getX() + (bottomRight.getX() - bottomLeft.getX()) / (float) dy * dx,
            bottomRight.getY() + (bottomRight.getY() - bottomLeft.getY()) / (float) dy * dx);

    dx = distance(topLeft, bottomLeft) / (float) dimension;
    dy = distance(topRight, bottomRight);
    ResultPoint c2 = new ResultPoint(bottomRight.getX() + (bottomRight.getX() - topRight.getX()) / (float) dy * dx,
            bottomRight.getY() + (bottomRight.getY() - topRight.getY()) / (float) dy * dx);

    if (!isInImage(c1)) {
      if (isInImage(c2)) {
        return c2;
      }
      return null;
    } else if (!isInImage(c2)) {
      return c1;
    }

    int l1 = Math.abs(countTransitions(bottomLeft, c1).getTransitions() -
        countTransitions(topRight, c1).getTransitions());

    int l2 = Math.abs(countTransitions(bottomLeft, c2).getTransitions() -
        countTransitions(topRight, c2).getTransitions());

    if (l1 <= l2) {
      return c1;
    }
    return c2;
  }

  /**
   * Builds the same candidates as findAlignment but uses a separate module count per edge. The
   * winner has the lower sum of |dimensionHorizontal − count from bottomLeft| and
   * |dimensionVertical − count from topRight|. Dimensions 16 and 36 with counts 15 and 34 score 1
   * + 2 = 3, and ties go to c1.
   */
  private ResultPoint findAlignmentRefined(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft, ResultPoint bottomRight, int dimensionHorizontal, int dimensionVertical) {
    float dx = (float) distance(topLeft, topRight) / dimensionHorizontal;
    int dy = distance(bottomLeft, bottomRight);

    ResultPoint c1 = new ResultPoint(bottomRight.getX() + (bottomRight.getX() - bottomLeft.getX()) / (float) dy * dx,
            bottomRight.getY() + (bottomRight.getY() - bottomLeft.getY()) / (float) dy * dx);

    dx = (float) distance(topLeft, bottomLeft) / dimensionVertical;
    dy = distance(topRight, bottomRight);
    ResultPoint c2 = new ResultPoint(bottomRight.getX() + (bottomRight.getX() - topRight.getX()) / (float) dy * dx,
            bottomRight.getY() + (bottomRight.getY() - topRight.getY()) / (float) dy * dx);

    if (!isInImage(c1)) {
      if (isInImage(c2)) {
        return c2;
      }
      return null;
    } else if (!isInImage(c2)) {
      return c1;
    }

    int l1 = Math.abs(dimensionHorizontal - countTransitions(bottomLeft, c1).getTransitions()) +
        Math.abs(dimensionVertical - countTransitions(topRight, c1).getTransitions());

    int l2 = Math.abs(dimensionHorizontal - countTransitions(bottomLeft, c2).getTransitions()) +
        Math.abs(dimensionVertical - countTransitions(topRight, c2).getTransitions());

    if (l1 <= l2) {
      return c1;
    }
    return c2;
  }

  private static int distance(ResultPoint a, ResultPoint b) {
    return MathUtils.round(ResultPoint.distance(a, b));
  }

  /**
   * Counts how often each point is seen. The keys are the very objects from the corner array, so a
   * corner shared by two sides lands on one entry.
   */
  private static void increment(Map<ResultPoint, Integer> table, ResultPoint key) {
    Integer value = table.get(key);
    table.put(key, value == null ? 1 : 1 + value);
  }

  private boolean isInImage(ResultPoint c) {
    return c.getX() >= 0 && c.getX() < image.getWidth() && c.getY() > 0 && c.getY() < image.getHeight();
  }

  /**
   * Maps module centres of a dimensionX × dimensionY grid onto the image. Grid corners (0.5,0.5),
   * (dimX−0.5,0.5), (dimX−0.5,dimY−0.5) and (0.5,dimY−0.5) are paired, in that order, with the
   * points passed as topLeft, bottomRight, bottomLeft and topRight. The sampler's
   * NotFoundException passes through.
   */
  private static BitMatrix sampleGrid(BitMatrix image,
                                      ResultPoint topLeft,
                                      ResultPoint topRight,
                                      ResultPoint bottomLeft,
                                      ResultPoint bottomRight,
                                      int dimensionX, int dimensionY) throws NotFoundException {
    GridSampler sampler = GridSampler.getInstance();

    return sampler.sampleGrid(image, dimensionX, dimensionY,
        0.5f, 0.5f,
        dimensionX - 0.5f, 0.5f,
        dimensionX - 0.5f, dimensionY - 0.5f,
        0.5f, dimensionY - 0.5f,
        topLeft.getX(), topLeft.getY(),
        bottomRight.getX(), bottomRight.getY(),
        bottomLeft.getX(), bottomLeft.getY(),
        topRight.getX(), topRight.getY());
  }

  // Walks the line between both points (Bresenham) and counts black/white changes.
  private TransitionPair countTransitions(ResultPoint from, ResultPoint to) {
    int fx = (int) from.getX();
    int fy = (int) from.getY();
    int tx = (int) to.getX();
    int ty = (int) to.getY();

    // For steep lines the axes are swapped so the loop always steps along the longer axis. steep
    // swaps them back on each image.get.
    boolean steep = Math.abs(ty - fy) > Math.abs(tx - fx);

    if (steep) {
      int temp = fy;
      fy = fx;
      fx = temp;

      temp = ty;
      ty = tx;
      tx = temp;
    }

    int dx = Math.abs(tx - fx);
    int dy = Math.abs(ty - fy);
    // This is the Bresenham error term. For a line (0,0)→(10,3) it runs −5, −2, 1, so y first
    // moves on the third pixel read.
    int error = -dx / 2;
    int ystep = fy < ty ? 1 : -1;
    int xstep = fx < tx ? 1 : -1;
    int transitions = 0;

    // Seeding with the start pixel's colour means the first pixel never counts as a change.
    boolean inBlack = image.get(steep ? fy : fx, steep ? fx : fy);

    for (int x = fx, y = fy; x != tx; x += xstep) {
      boolean isBlack = image.get(steep ? y : x, steep ? x : y);
      if (isBlack != inBlack) {
        transitions++;
        inBlack = isBlack;
      }
      error += dy;

      if (error > 0) {
        if (y == ty) {
          break;
        }
        y += ystep;
        error -= dx;
      }
    }

    return new TransitionPair(from, to, transitions);
  }

  public DetectorResult detect() throws NotFoundException {
    ResultPoint[] fpResult = finderDetector.detect();

    ResultPoint p1 = fpResult[0];
    ResultPoint p2 = fpResult[1];
    ResultPoint p3 = fpResult[2];
    ResultPoint p4 = fpResult[3];

    // These pairs are taken as sides, which treats p1/p4 and p2/p3 as opposite corners.
    List<TransitionPair> transitions = new ArrayList<>(4);
    transitions.add(countTransitions(p1, p2));
    transitions.add(countTransitions(p1, p3));
    transitions.add(countTransitions(p2, p4));
    transitions.add(countTransitions(p3, p4));
    // Sorts ascending by count. Collections.sort is stable, so equal counts keep this insertion
    // order.
    Collections.sort(transitions, new TransitionCountComparator());

    TransitionPair lSideOne = transitions.get(0);
    TransitionPair lSideTwo = transitions.get(1);

    Map<ResultPoint, Integer> pointCount = new HashMap<>();
    increment(pointCount, lSideOne.getPointA());
    increment(pointCount, lSideOne.getPointB());
    increment(pointCount, lSideTwo.getPointA());
    increment(pointCount, lSideTwo.getPointB());

    // The point shared by both shortest sides is counted twice.
    ResultPoint bottomLeft = null;
    ResultPoint topLeft = null;
    ResultPoint topRight = null;
    for (Map.Entry<ResultPoint, Integer> entry : pointCount.entrySet()) {
      ResultPoint point = entry.getKey();
      Integer value = entry.getValue();
      // HashMap order is unspecified, so the two single-count points fill topRight and topLeft
      // arbitrarily; orderBestPatterns settles them below.
      if (value == 2) {
        bottomLeft = point;
      } else {
        if (topRight == null) {
          topRight = point;
        } else {
          topLeft = point;
        }
      }
    }

    // If the two fewest-change sides are opposite sides, no point reaches 2 and bottomLeft stays
    // null, so detection fails here.
    if (topRight == null || bottomLeft == null || topLeft == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint[] corners = new ResultPoint[] { topRight, bottomLeft, topLeft };

    // orderBestPatterns puts the point opposite the longest pairwise distance in the middle and
    // orients the others by cross product. That makes corners[1] the vertex where the chosen sides
    // meet.
    ResultPoint.orderBestPatterns(corners);

    ResultPoint bottomRight = corners[0];
    bottomLeft = corners[1];
    topLeft = corners[2];

    // The corner that lies on neither of the two shortest sides.
    ResultPoint fourthCorner;
    // pointCount holds exactly the three corners on the two shortest sides, so the one missing from
    // it is the fourth.
    if (!pointCount.containsKey(p1)) {
      fourthCorner = p1;
    } else if (!pointCount.containsKey(p2)) {
      fourthCorner = p2;
    } else if (!pointCount.containsKey(p3)) {
      fourthCorner = p3;
    } else {
      fourthCorner = p4;
    }

    int transitionsX = countTransitions(topLeft, fourthCorner).getTransitions();
    int transitionsY = countTransitions(bottomRight, fourthCorner).getTransitions();

    // Odd counts round up to even, then two are added, so 13 becomes 16 and 10 becomes 12.
    if ((transitionsX & 0x01) == 1) {
      transitionsX++;
    }
    transitionsX += 2;
    if ((transitionsY & 0x01) == 1) {
      transitionsY++;
    }
    transitionsY += 2;

    BitMatrix bits;
    ResultPoint correctedFourthCorner;

    // The grid is treated as square when neither count exceeds 1.75 times the other. For example,
    // 16 and 20 pass (64 < 140, 80 < 112), but 12 and 36 do not, because 144 is not below 84.
    if (transitionsX * 4 < transitionsY * 7
        && transitionsY * 4 < transitionsX * 7) {

      // The arguments are shifted so that fourthCorner fills the far-corner slot. Candidates
      // therefore extend from fourthCorner along topLeft→fourthCorner and
      // bottomRight→fourthCorner, with the smaller count as the shared dimension.
      correctedFourthCorner = findAlignment(bottomLeft,
          bottomRight,
          topLeft,
          fourthCorner,
          Math.min(transitionsY, transitionsX));
      if (correctedFourthCorner != null) {
        fourthCorner = correctedFourthCorner;
      }

      // The counts are taken again against the possibly moved corner. The larger count plus one,
      // rounded up to even, sizes the square grid, so 15 gives 16 and 16 gives 18.
      int max = Math.max(countTransitions(topLeft, fourthCorner).getTransitions(), countTransitions(bottomRight, fourthCorner).getTransitions());
      max++;
      if ((max & 0x01) == 1) {
        max++;
      }

      bits = sampleGrid(image,
          topLeft,
          bottomLeft,
          bottomRight,
          fourthCorner,
          max, max);
    } else {

      correctedFourthCorner = findAlignmentRefined(bottomLeft,
          bottomRight,
          topLeft,
          fourthCorner,
          transitionsX,
          transitionsY);
      if (correctedFourthCorner != null) {
        fourthCorner = correctedFourthCorner;
      }

      // The counts are taken again after the move, and odd ones round up to even with no added
      // two, so 15 gives 16 and 20 stays 20.
      transitionsX = countTransitions(topLeft, fourthCorner).getTransitions();
      transitionsY = countTransitions(bottomRight, fourthCorner).getTransitions();
      if ((transitionsX & 0x01) == 1) {
        transitionsX++;
      }
      if ((transitionsY & 0x01) == 1) {
        transitionsY++;
      }

      bits = sampleGrid(image,
          topLeft,
          bottomLeft,
          bottomRight,
          fourthCorner,
          transitionsX, transitionsY);
    }

    return new DetectorResult(bits, new ResultPoint[] { topLeft,
        bottomLeft,
        bottomRight,
        fourthCorner });
  }

  /**
   * Remembers which two corners a count was measured between, so the sorted sides can be traced
   * back to their endpoints.
   */
  private static final class TransitionPair {
    private final ResultPoint pointA;
    private final ResultPoint pointB;
    private final int transitions;

    private TransitionPair(ResultPoint pointA, ResultPoint pointB, int transitions) {
      this.pointA = pointA;
      this.pointB = pointB;
      this.transitions = transitions;
    }

    ResultPoint getPointA() {
      return pointA;
    }

    ResultPoint getPointB() {
      return pointB;
    }

    int getTransitions() {
      return transitions;
    }

    @Override
    public String toString() {
      return pointA + "/" + pointB + '/' + transitions;
    }
  }

  /**
   * Orders pairs by ascending count. Counts are non-negative and bounded by a line's pixel length,
   * so the subtraction cannot overflow.
   */
  private static final class TransitionCountComparator implements Serializable, Comparator<TransitionPair> {
    @Override
    public int compare(TransitionPair a, TransitionPair b) {
      return a.getTransitions() - b.getTransitions();
    }
  }
}
