package com.dortario.burungnuri;

/**
 * Attribute arrays built in the index order their readers use (res/values/attrs_aspect.xml).
 */
final class AttrResources {

    private AttrResources() {
    }

    static class Styleable {
        /**
         * [0] adjust bit mask, [1] ancestor id, [2] width ratio, [3] height ratio. The names sort
         * in this order, so the ids ascend as obtainStyledAttributes requires.
         */
        static final int[] AspectRatioImageView = {
                R.attr.aspectAdjust, R.attr.aspectAncestor, R.attr.aspectXRatio, R.attr.aspectYRatio
        };
    }
}
