package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the jobs rest on, checked on the game's own tables without the emulator. */
public class RulesTest {
    @Test
    public void streetRentDoublesWhenTheWholeGroupIsOwned() {
        BuildingData.setTarget((byte) 3, (byte) -1);
        BuildingData.setTarget((byte) 1, (byte) 0);
        assertEquals(2, BuildingData.computeCost((byte) 1, -1));
        BuildingData.setTarget((byte) 3, (byte) 0);
        assertEquals(4, BuildingData.computeCost((byte) 1, -1));
        BuildingData.setTarget((byte) 3, (byte) 1);
        assertEquals(2, BuildingData.computeCost((byte) 1, -1));
    }
}
