/*
 * Builds the HTML page for the trailer WebView and gives access to the URL check used for its
 * navigation. page validates its three inputs and then writes them into a page that loads the
 * IFrame API script of YouTube. That page forwards ready, state-change and error events, each
 * tagged with the token, to the host bridge.
 */
package tv.q.player.ui.vod

/**
 * Page HTML du WebView de bande-annonce, bâtie sur l'IFrame API YouTube.
 */
internal object TrailerHtml {

    /**
     * Legacy predicate: accepts any URL that [TrailerNavigation] considers
     * safe and HTTPS. The package name is ignored.
     */
    fun allowedNavigation(url: String, packageName: String): Boolean {
        return TrailerNavigation.legacyAllows(url)
    }

    /**
     * Minimal page hosting YouTube's IFrame API. The video id, controller
     * token and package name are validated before being written in;
     * player events are reported through `QTrailer.event`.
     */
    fun page(id: String, token: String, packageName: String): String {
        // The id must be exactly 11 letters, digits, '_' or '-'. None of the three patterns
        // accepts quotes, backslashes or angle brackets, so each value stays inside the JavaScript
        // string it is written into.
        require(id.matches(Regex("[A-Za-z0-9_-]{11}")))
        require(token.matches(Regex("[A-Za-z0-9-]+")))
        // Needs at least two dot-separated parts, so "tv.q.player" matches and "player" does not;
        // the name becomes the https origin handed to the player.
        require(packageName.matches(Regex("[A-Za-z0-9]+(\\.[A-Za-z0-9]+)+")))
        // If the API script fails to load, the onerror handler reports an error with the value -1.
        return """<!doctype html><html><head>
<meta name="viewport" content="width=device-width, initial-scale=1">
<meta name="referrer" content="strict-origin-when-cross-origin">
<style>html,body,#player{margin:0;width:100%;height:100%;background:#000;overflow:hidden}</style>
</head><body><div id="player"></div><script>
function report(type,value){QTrailer.event('$token',type,value);}
function onYouTubeIframeAPIReady(){window.player=new YT.Player('player',{
videoId:'$id',playerVars:{controls:1,autoplay:0,playsinline:1,fs:0,origin:'https://$packageName'},
events:{onReady:function(){report('ready',0)},onStateChange:function(e){report('state',e.data)},onError:function(e){report('error',e.data)}}});}
</script><script src="https://www.youtube.com/iframe_api" onerror="report('error',-1)"></script></body></html>"""
    }
}
