package eu.zentetix.numix.helper.leaderboard;

/**
 * Interface to use for asynchronous data loading.
 */
public interface GameDataCallback<T extends GameDataResult> {

    public void onDataLoaded(T gameDataResult);

}
