/*
 * Enumerates k-element subsets by recursive backtracking, preallocating the result list to the
 * exact count.
 */
package cse.config.multidimen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 组合：从一组值中取 k 个的全部组合，保持输入顺序
 */
public final class Combination {
    private Combination() {
    }

    /**
     * @param values 输入值
     * @param k      每个组合的大小
     * @return 全部 k 组合，按输入顺序的字典序
     */
    public static <E> List<List<E>> of(Collection<E> values, int k) {
        List<E> items = new ArrayList<>(values);
        int n = items.size();
        // Out-of-range k yields an empty list, while k of zero yields a single empty combination.
        if (k < 0 || k > n) {
            return new ArrayList<>();
        }
        // C(n, k) = n! / (k! (n - k)!)
        int count = Factorial.of(n).divide(Factorial.of(k).multiply(Factorial.of(n - k))).intValue();
        List<List<E>> result = new ArrayList<>(count);
        collect(items, k, 0, new ArrayList<>(), result);
        return result;
    }

    private static <E> void collect(List<E> items, int k, int start, List<E> current, List<List<E>> result) {
        if (current.size() == k) {
            result.add(new ArrayList<>(current));
            return;
        }
        // Stops once too few items remain to fill the combination. With n 4 and k 2, the first
        // pick ranges over indexes 0 to 2, giving ab, ac, ad, bc, bd, cd.
        for (int i = start; i <= items.size() - (k - current.size()); i++) {
            current.add(items.get(i));
            collect(items, k, i + 1, current, result);
            // Removing the last pick backtracks so one current list is reused; each stored result
            // is a copy.
            current.remove(current.size() - 1);
        }
    }
}
