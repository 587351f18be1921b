package eu.zentetix.mkbaas.adv;

import eu.zentetix.mkbaas.adv.model.MKDatabaseAdvInfo;

import java.util.List;
import java.util.Random;

/**
 * Weighted random choice among ad records.
 */
public class MKAdvUtils {
    /**
     * Weights 3 and 1 give a draw in [0,4): 0-2 picks the first, 3 the second. An empty list or a
     * total of 0 gives null; negative weights are not handled.
     */
    public static MKDatabaseAdvInfo getRandomAdvInfo(List<MKDatabaseAdvInfo> confs) {
        int totalWeight = 0;
        for (MKDatabaseAdvInfo advInfo : confs) {
            totalWeight += advInfo.getWeight();
        }
        if (totalWeight == 0)
            return null;
        Random rand = new Random();
        int random = rand.nextInt(totalWeight);

        for (int i = 0; i < confs.size(); i++) {

            if (random < confs.get(i).getWeight()) {
                return confs.get(i);

            } else {

                random -= confs.get(i).getWeight();

            }
        }
        return null;
    }
}
