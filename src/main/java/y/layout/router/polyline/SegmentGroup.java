/*
 * Groups segment infos that share a location range and merges them into one common segment info
 * whose extensions cover every member's. Callers build the group from a range and a list, then
 * either compute the common info from the list or set one directly. Both of those calls also fix
 * the hash code, which is 0 until one of them runs.
 */
package y.layout.router.polyline;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import y.layout.Direction;

/**
 * A collection of SegmentInfo's that share a common location range.
 */
public class SegmentGroup
{
    private List segmentInfos;
    private Interval commonLocationRange;
    private SegmentInfo commonSegmentInfo;
    private int identityHash;

    public SegmentGroup(Interval commonLocationRange, List segmentInfos) {
        this.commonLocationRange = commonLocationRange;
        this.segmentInfos = segmentInfos;
    }

    public Interval getCommonLocationRange() {
        return commonLocationRange;
    }

    void setCommonLocationRange(Interval commonLocationRange) {
        this.commonLocationRange = commonLocationRange;
    }

    public List getSegmentInfos() {
        return segmentInfos;
    }

    public SegmentInfo getCommonSegmentInfo() {
        return commonSegmentInfo;
    }

    void setCommonSegmentInfo(SegmentInfo commonSegmentInfo) {
        this.commonSegmentInfo = commonSegmentInfo;
        identityHash = super.hashCode();
    }

    void computeCommonSegmentInfo() {
        // The first member supplies the index and direction, and its alignment is the one the
        // others are compared with. An empty list fails here.
        SegmentInfo seedSegmentInfo = (SegmentInfo)segmentInfos.get(0);
        int segmentIndex = seedSegmentInfo.getSegmentIndex();
        Direction direction = seedSegmentInfo.getDirection();
        byte alignment = seedSegmentInfo.getPreferredAlignment();
        boolean isUniformAlignment = true;
        // These bounds start inverted so the first extension seen replaces them. Min extensions
        // may be null and are skipped, while max extensions are read without a check.
        double aMin = Double.MAX_VALUE;
        double aMax = -Double.MAX_VALUE;
        double rMin = Double.MAX_VALUE;
        double rMax = -Double.MAX_VALUE;

        Iterator it = segmentInfos.iterator();
        while (true) {
            if (it.hasNext()) {
                SegmentInfo si = (SegmentInfo)it.next();
                isUniformAlignment &= alignment == si.getPreferredAlignment();
                Interval minExtension = si.getMinExtension();
                if (minExtension != null && aMin > minExtension.getMin()) {
                    aMin = minExtension.getMin();
                }
                if (minExtension != null && aMax < minExtension.getMax()) {
                    aMax = minExtension.getMax();
                }
                Interval maxExtension = si.getMaxExtension();
                if (rMin > maxExtension.getMin()) {
                    rMin = maxExtension.getMin();
                }
                if (!(rMax < maxExtension.getMax())) {
                    continue;
                }
                rMax = maxExtension.getMax();
                continue;
            }
            // The min extension is kept only if it spans a positive length. For example, [2,5] and
            // [4,9] give [2,9], while all nulls or a single point such as [3,3] give null.
            commonSegmentInfo = new SegmentInfo(null, segmentIndex, direction, commonLocationRange, aMin < aMax ? new Interval(aMin, aMax) : null, new Interval(rMin, rMax), Collections.EMPTY_LIST);
            commonSegmentInfo.setSegmentGroup(this);
            break;
        }

        // Alignment is copied only when every member prefers the same one; otherwise it is left
        // unset here.
        if (isUniformAlignment) {
            commonSegmentInfo.setPreferredAlignment(alignment);
        }
        identityHash = super.hashCode();
    }

    public int hashCode() {
        return identityHash;
    }
}
