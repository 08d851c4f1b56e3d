<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the banner server's list (an ad service, not rebuilt): one banner, the placeholder image beside this folder. -->
<BANNER_LIST>
    <BANNER_INFO>
        <IMGURL>http://127.0.0.1:6565/banner.png</IMGURL>
    </BANNER_INFO>
</BANNER_LIST>
