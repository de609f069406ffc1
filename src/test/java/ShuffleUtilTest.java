/*
 * Checks that ShuffleUtil.shuffle keeps the same values, since sorting its result gives back the
 * input, and that an empty array gives an empty one.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The shuffle behind Stage 4's lower grid. */
class ShuffleUtilTest {

    @Test
    void returnsTheSameValuesInSomeOrder() {
        int[] values = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // A clone is passed so that values stays sorted for the comparison even if shuffle works
        // in place.
        int[] shuffled = ShuffleUtil.shuffle(values.clone());
        Arrays.sort(shuffled);
        assertArrayEquals(values, shuffled);
    }

    @Test
    void anEmptyArrayGivesAnEmptyOne() {
        assertEquals(0, ShuffleUtil.shuffle(new int[0]).length);
    }
}
