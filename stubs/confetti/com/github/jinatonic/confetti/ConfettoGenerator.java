// Stand-in for the modified confetti library: makes each confetto to emit.
package com.github.jinatonic.confetti;

import com.github.jinatonic.confetti.confetto.Confetto;

import java.util.Random;

public interface ConfettoGenerator {

    Confetto generateConfetto(Random random);
}
