import java.util.Random;

/**
 * Returns the given values in a random order.
 */
public final class ShuffleUtil
{
	/**
	 * Each value goes to a distinct random position; an empty array gives an empty result.
	 */
	public static final int[] shuffle(int[] argin)
	{
		int[] positions = null;
		int[] argout = null;
		int n = argin.length;
		
		argout = new int[n]; 
		positions = new int[n];
		
		for (int i = 0 ; i < n ; i++) {
			positions[i] = i ;
		}

		Random rand = new Random();
		//Pick a distinct random target position for each value.
		boolean flag;
		for (int i = 0 ; i < n ; i++){

			flag = false;
			int position = 0;
			while (!flag) {
				
				flag = true;
				// Draws again until the position is unused by earlier values.
				position =  Math.abs(rand.nextInt() % n);
				for (int j = 0; j < i; j++) {
					if (positions[j] == position) {
						flag = false;
						break;
					}
				}
			}
			positions[i] = position;
		}

		for(int i=0;i<n ;i++){
			argout[positions[i]] = argin[i];	
		}
		
		return argout;
	}
}
