/*
 * Holds two final values with value equality that tolerates nulls, an XOR hash over both parts and
 * a bracketed text form.
 */
package app.media2;

import app.util2.StringUtil;

public class Pair2<F, S> {
    public final F first;
    public final S second;

    public Pair2(F f, S s) {
        this.first = f;
        this.second = s;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pair2)) {
            return false;
        }
        Pair2 pair2 = (Pair2) obj;
        // A part matches when both references are the same, including both null, or when the other
        // pair's part equals this one.
        if (pair2.first == this.first || (pair2.first != null && pair2.first.equals(this.first))) {
            if (pair2.second == this.second) {
                return true;
            }
            if (pair2.second == null || !pair2.second.equals(this.second)) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Nulls contribute 0. Because XOR is symmetric, (a, b) and (b, a) share a hash.
        return (this.first == null ? 0 : this.first.hashCode()) ^ (this.second != null ? this.second.hashCode() : 0);
    }

    @Override
    public String toString() {
        return StringUtil.newBuilder("Pair{").append(this.first).append(" ").append(this.second).append("}").toString();
    }
}
