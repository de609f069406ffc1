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
		int[] counter = null;
		int[] argout = null;
		int n = argin.length;
		
		argout = new int[n]; 
		counter = new int[n];
		
		for (int i = 0 ; i < n ; i++) {
			counter[i] = i ;
		}

		Random rand = new Random();
		//Pick a distinct random target position for each value.
		boolean flag;
		for (int i = 0 ; i < n ; i++){

			flag = false;
			int no = 0;
			while (!flag) {
				
				flag = true;
				// Draws again until the position is unused by earlier values.
				no =  Math.abs(rand.nextInt() % n);
				for (int j = 0; j < i; j++) {
					if (counter[j] == no) {
						flag = false;
						break;
					}
				}
			}
			counter[i] = no;
		}

		for(int i=0;i<n ;i++){
			argout[counter[i]] = argin[i];	
		}
		
		return argout;
	}
}
