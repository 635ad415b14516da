// Stand-in for the monitored application: a plain program the agent is loaded into with -javaagent:.
// It does some work for a few seconds (counts primes in rounds, sleeping between them) and ends normally.
package sample;

public class SampleApplication {

    public static void main(String[] args) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        int rounds = 0;
        long primes = 0;
        while (System.currentTimeMillis() < end) {
            primes += countPrimes(20000);
            rounds++;
            Thread.sleep(100);
        }
        System.out.println("SampleApplication done: " + rounds + " rounds, " + primes + " primes");
    }

    static int countPrimes(int limit) {
        int count = 0;
        for (int n = 2; n < limit; n++) {
            boolean prime = true;
            for (int d = 2; d * d <= n; d++) {
                if (n % d == 0) {
                    prime = false;
                    break;
                }
            }
            if (prime) {
                count++;
            }
        }
        return count;
    }
}
