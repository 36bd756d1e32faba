package com.baidu.location.indoor;

/**
 * The smoothing loop: each run is z's step, which posts this loop again 450 ms later.
 */
class aa extends z {

    aa(y smoother) {
        super(smoother);
    }
}
