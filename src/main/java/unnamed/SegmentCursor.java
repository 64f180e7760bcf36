/*
 * Tracks a position moving along a path of consecutive segments whose lengths add up to
 * totalLength. setSegments places the cursor at the start or the end according to the sign of the
 * step. advance moves the position by delta times direction times scale and crosses segment edges
 * one at a time. At the last segment it wraps when loop is set; otherwise it stops at the end and
 * sets scale to 0. boundary is always the next edge in the direction of travel, and
 * previousBoundary is the edge behind it.
 */
package unnamed;

public final class SegmentCursor {

   public int position;
   public int direction;
   public int scale;
   public int previousBoundary;
   public int boundary;
   public int[] segmentLengths;
   public int segmentCount;
   public int totalLength;
   public boolean loop;
   public int segmentIndex;

   /**
    * With null segments the cursor stays unset, and setSegments must be called before advance.
    */
   public SegmentCursor(int[] segments, int startDirection, boolean loop) {
      if (segments != null) {
         this.setSegments(segments, startDirection, loop);
      }
   }

   /**
    * Keeps a reference to the given array; an empty array fails on segmentLengths[0] when the
    * bounds are set.
    */
   public final void setSegments(int[] segments, int startDirection, boolean loop) {
      this.segmentCount = segments.length;
      this.totalLength = 0;

      for (int i = 0; i < this.segmentCount; ++i) {
         this.totalLength += segments[i];
      }

      this.segmentLengths = segments;
      this.loop = loop;
      this.setStep(startDirection);
   }

   /**
    * A start of 1 places the cursor at 0 in the first segment, so {4, 6} gives boundary 4; a start
    * of -1 places it at totalLength in the last segment. When sign differs from start, the
    * boundaries are swapped.
    */
   public final void setStepAndBounds(int direction, int sign, int step) {
      this.direction = sign;
      this.scale = step;
      if (direction == -1 || direction == 1) {
         if (direction == 1) {
            this.segmentIndex = 0;
            this.previousBoundary = 0;
            this.boundary = this.segmentLengths[0];
         } else {
            this.segmentIndex = this.segmentCount - 1;
            this.previousBoundary = this.totalLength;
            this.boundary = this.totalLength - this.segmentLengths[this.segmentCount - 1];
         }

         this.position = this.previousBoundary;
         if (sign != direction) {
            this.direction = -sign;
            this.reverseDirection(this.scale);
         }
      }
   }

   /**
    * A step of 0 counts as forward with scale 0, so advance does not move.
    */
   public final void setStep(int desiredStep) {
      int step;
      int sign;
      int start;
      if (desiredStep > 0) {
         sign = start = 1;
         step = desiredStep;
      } else if (desiredStep < 0) {
         start = sign = -1;
         step = -desiredStep;
      } else {
         sign = start = 1;
         step = 0;
      }

      this.setStepAndBounds(start, sign, step);
   }

   public final void reverseDirection(int scale) {
      this.scale = scale;
      int previous = this.previousBoundary;
      this.previousBoundary = this.boundary;
      this.boundary = previous;
      this.direction = -this.direction;
   }

   /**
    * With {4, 6} moving forward at scale 1, advance(5) moves past boundary 4 into segment 1 with
    * boundary 10. A following advance(7) reaches 12: with loop set it wraps to 2, and without loop
    * it stops at 10 with scale 0.
    */
   public final void advance(int delta) {
      int offset;
      if ((offset = delta * (this.direction * this.scale)) != 0) {
         this.position += offset;
         int endIndex = this.direction > 0 ? this.segmentCount - 1 : 0;

         while (true) {
            if (this.direction <= 0 || this.position < this.boundary) {
               if (this.direction >= 0 || this.position > this.boundary) {
                  return;
               }
            }

            if (this.segmentIndex != endIndex) {
               this.segmentIndex += this.direction;
               this.previousBoundary = this.boundary;
               this.boundary += this.direction * this.segmentLengths[this.segmentIndex];
            } else if (this.loop) {
               this.position -= this.direction * this.totalLength;
               this.segmentIndex = this.segmentCount - 1 - endIndex;
               if (this.direction > 0) {
                  this.previousBoundary = 0;
                  this.boundary = this.segmentLengths[0];
               } else if (this.direction < 0) {
                  this.previousBoundary = this.totalLength;
                  this.boundary = this.totalLength - this.segmentLengths[this.segmentCount - 1];
               }
            } else {
               if (this.direction > 0) {
                  this.position = this.totalLength;
               } else {
                  this.position = 0;
               }

               this.scale = 0;
               return;
            }
         }
      }
   }
}
