// Stand-in for the result type of the obfuscated permission library (c.a.a): b_2 granted,
// a_2 denied, d_2 a rationale is due (a() asks again), c_3 permanently denied (a() lists them).
package c.a.a

sealed class c_2 {
    object b_2 : c_2()
    object a_2 : c_2()
    class d_2(private val askAgain: suspend () -> c_2) : c_2() {
        suspend fun a(): c_2 = askAgain()
    }
    class c_3(private val denied: List<String>) : c_2() {
        fun a(): List<String> = denied
    }
}
