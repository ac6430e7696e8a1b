package mypage

/** Carries out the actions that the views of "my page" offer. */
interface ActionHandler {
    fun performAction(action: MyPageAction)
}
